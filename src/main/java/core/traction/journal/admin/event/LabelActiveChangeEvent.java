package core.traction.journal.admin.event;

/**
 * An event for the active property change event for a given label.
 *
 * @param <D> the engine's currently configured database storage type
 */
public final class LabelActiveChangeEvent<D>
        extends AbstractEvent<D> {
    /**
     * Only the new state is carried; listeners cannot see the previous value from this event.
     */
    private final boolean newActive;

    /**
     * Constructor, setting the new state of the label, with no hint on the old value.
     *
     * @param newActive the new, current state of the label
     */
    public LabelActiveChangeEvent(D dbManager, boolean newActive) {
        super(dbManager);
        this.newActive = newActive;
    }

    /**
     * @return the new, current active state of the label.
     */
    public final boolean getNewActive() {
        return newActive;
    }
}
