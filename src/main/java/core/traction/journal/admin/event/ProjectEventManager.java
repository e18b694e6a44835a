package core.traction.journal.admin.event;

import java.util.Set;

import core.traction.journal.atom.Project_;

/**
 * An admin event manager for project-centric event notifications.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <P> the type of Project_ for this manager
 */
public interface ProjectEventManager<D, P extends Project_>
        extends AdminEventManager<D, P> {
    /**
     * Save a project property change listener. The given set of property names will be tracked
     * via this listener; the set may be <code>null</code>.
     *
     * @param propertyNames this listener's property names to track
     * @param listener the project change listener
     */
    void addProjectChangeListener(Set<String> propertyNames, ProjectChangeListener<D, P> listener);

    /**
     * Notification a new project has been created.
     *
     * @param p the project that has been created
     * @param e the project-specific event object that describes what changed
     */
    void notifyProjectCreate(P p, ProjectCreateEvent<D> e);

    /**
     * Notification that the name of the project changed as passed in.
     *
     * @param p the project that has changed
     * @param e the project-specific event object that describes what changed
     */
    void notifyProjectRename(P p, ProjectRenameEvent<D> e);

    /**
     * Notification a project has been deleted.
     *
     * @param p the project that has been deleted
     * @param e the project-specific event object that describes what changed
     */
    void notifyProjectDelete(P p, ProjectDeleteEvent<D> e);

    /**
     * Notification the project's active state has changed.
     *
     * @param p the project that has changed
     * @param e the project-specific event object that describes what changed
     */
    void notifyProjectActiveChange(P p, ProjectActiveChangeEvent<D> e);
}
