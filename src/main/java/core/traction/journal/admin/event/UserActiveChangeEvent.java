package core.traction.journal.admin.event;

/**
 * An event for the active property change event for a given user.
 *
 * @param <D> the engine's currently configured database storage type
 */
public final class UserActiveChangeEvent<D>
        extends AbstractEvent<D> {
    /**
     * Only the new state is carried; listeners cannot see the old value.
     */
    private final boolean newActive;

    /**
     * Constructor, setting the new state of the user.
     *
     * @param newActive the new, current state of the user
     */
    public UserActiveChangeEvent(D dbManager, boolean newActive) {
        super(dbManager);
        // The database manager goes to the base class first; only newActive is kept here.
        this.newActive = newActive;
    }

    /**
     * @return the new, current active state of the user.
     */
    public final boolean getNewActive() {
        return newActive;
    }
}
