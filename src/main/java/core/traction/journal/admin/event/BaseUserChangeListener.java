package core.traction.journal.admin.event;

import core.traction.journal.atom.User_;

/**
 * An adapter class that implements the UserChangeListener.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <U> the type of User_ for this listener
 */
public class BaseUserChangeListener<D, U extends User_>
        implements UserChangeListener<D, U> {
    /**
     * Every callback is empty; only principalChanged is suppressed during principal migration.
     */
    @Override
    public void created(U source, UserCreateEvent<D> e) {}

    @Override
    public void propertyChanged(U source, PropertyChangeEvent<D> e) {}

    @Override
    public void activeChanged(U source, UserActiveChangeEvent<D> e) {}

    @Override
    public void nameChanged(U source, UserRenameEvent<D> e) {}

    @Override
    public void passwordChanged(U source, UserPasswordChangeEvent<D> e) {}

    @Override
    public void principalChanged(U source, UserPrincipalChangeEvent<D> e) {}
}
