package core.traction.journal.admin.event;

import core.traction.journal.atom.Project_;

/**
 * An adapter class that implements the ProjectChangeListener.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <P> the type of Project_ for this listener
 */
public class BaseProjectChangeListener<D, P extends Project_>
        implements ProjectChangeListener<D, P> {
    /**
     * Every callback is empty; subclasses override only the events they care about.
     */
    @Override
    public void propertyChanged(P source, PropertyChangeEvent<D> e) {}

    @Override
    public void created(P source, ProjectCreateEvent<D> e) {}

    @Override
    public void activeChanged(P source, ProjectActiveChangeEvent<D> e) {}

    @Override
    public void nameChanged(P source, ProjectRenameEvent<D> e) {}

    @Override
    public void deleted(P source, ProjectDeleteEvent<D> e) {}
}
