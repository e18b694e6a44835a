package core.traction.journal.admin.event;

/**
 * A generic property change listener that notifies listeners of property values that have changed
 * on admin atoms.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <S> the type of source that this listener is dealing with
 */
public interface PropertyChangeListener<D, S> {
    /**
     * A typed property change event. The event object includes the database manager in use.
     *
     * @param source the object that changed
     * @param e the property change event object
     */
    void propertyChanged(S source, PropertyChangeEvent<D> e);
}
