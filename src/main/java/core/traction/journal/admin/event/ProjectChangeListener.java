package core.traction.journal.admin.event;

import core.traction.journal.atom.Project_;

/**
 * Listener for events having to do with changes to the project's state.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <P> the type of Project_ for this listener
 */
public interface ProjectChangeListener<D, P extends Project_>
        extends PropertyChangeListener<D, P> {
    /**
     * Redeclared so project listeners handle plain property changes alongside the lifecycle
     * callbacks.
     */
    @Override
    void propertyChanged(P source, PropertyChangeEvent<D> e);

    /**
     * Notification that the project has been created.
     *
     * @param source the project
     * @param e the project-specific event object that describes what changed; includes the
     *          database manager right away
     */
    void created(P source, ProjectCreateEvent<D> e);

    /**
     * Notification that a project has been marked active or inactive.
     *
     * @param source the project
     * @param e the project-specific event object that describes what changed; includes the
     *          database manager right away
     */
    void activeChanged(P source, ProjectActiveChangeEvent<D> e);

    /**
     * Notification that the name of the project changed as passed in.
     *
     * @param source the project
     * @param e the project-specific event object that describes what changed; includes the
     *          database manager right away
     */
    void nameChanged(P source, ProjectRenameEvent<D> e);

    /**
     * Notification that the project has been deleted.
     *
     * @param source the project
     * @param e the project-specific event object that describes what changed; includes the
     *          database manager right away
     */
    void deleted(P source, ProjectDeleteEvent<D> e);
}
