package core.traction.journal.admin.event;

/**
 * An event for a changed property of an admin atom: the property name and its new value.
 *
 * @param <D> the engine's currently configured database storage type
 */
public final class PropertyChangeEvent<D> extends AbstractEvent<D> {
    private final String name;

    /**
     * The new value; null when the property was removed.
     */
    private final String value;

    public PropertyChangeEvent(D dbManager, String name, String value) {
        super(dbManager);
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name of the changed property
     */
    public final String getName() {
        return name;
    }

    /**
     * @return the new value of the property
     */
    public final String getValue() {
        return value;
    }
}
