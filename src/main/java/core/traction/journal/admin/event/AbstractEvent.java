package core.traction.journal.admin.event;

/**
 * Abstract event implementation with the ability to store the database manager for the
 * notification of the event.
 *
 * @param <D> the engine's currently configured database storage type
 */
public abstract class AbstractEvent<D> {
    /**
     * The database manager that raised the event; it may be null, since no check is made.
     */
    private final D dbManager;

    /**
     * Constructor to include the database manager that initiated the event.
     *
     * @param dbManager the database manager in use for the engine
     */
    public AbstractEvent(D dbManager) {
        // May be null; no check is made here.
        this.dbManager = dbManager;
    }

    /**
     * Retrieve the database manager instance.
     *
     * @return the database manager
     */
    public final D getDbManager() {
        return dbManager;
    }
}
