package core.traction.journal.admin.event;

/**
 * An adapter class that implements the PropertyChangeListener.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <S> the type the listener operates on
 */
public class BasePropertyChangeListener<D, S>
        implements PropertyChangeListener<D, S> {
    /**
     * An empty default for listeners that ignore some changes.
     */
    @Override
    public void propertyChanged(S source, PropertyChangeEvent<D> e) {}
}
