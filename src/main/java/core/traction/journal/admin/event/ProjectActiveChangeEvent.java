package core.traction.journal.admin.event;

/**
 * An event for the active property change event for a given project.
 *
 * @param <D> the engine's currently configured database storage type
 */
public final class ProjectActiveChangeEvent<D>
        extends AbstractEvent<D> {
    /**
     * Only the new state is carried; there is no old value.
     */
    private final boolean newActive;

    /**
     * Constructor, setting the new state of the project.
     *
     * @param newActive the new, current state of the project
     */
    public ProjectActiveChangeEvent(D dbManager, boolean newActive) {
        super(dbManager);
        this.newActive = newActive;
    }

    /**
     * @return the new, current active state of the project.
     */
    public final boolean getNewActive() {
        return newActive;
    }
}
