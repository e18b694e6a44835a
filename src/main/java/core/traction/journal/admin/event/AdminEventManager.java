package core.traction.journal.admin.event;

/**
 * A generic admin event manager interface that allows objects to register interest in changes to
 * properties on other objects. This manager is also the one on which interested parties make
 * calls to have listeners notified of those changes.
 */
public interface AdminEventManager<D, S> {
    /**
     * Save a property change listener.
     *
     * @param name the name of the property. If "*", this listener will receive all property
     *            change notifications; a name ending in "*" matches by prefix.
     * @param listener the listener
     */
    void addPropertyChangeListener(String name, PropertyChangeListener<D, S> listener);

    /**
     * Determine if there is a property change listener for the given property (or any).
     *
     * @param propertyName the property name to ask about; if <code>null</code>, pass back
     *                     if ANY property change listener is installed or not
     * @return true if there is a listener for the property name
     */
    boolean hasPropertyChangeListener(String propertyName);

    /**
     * Distribute a property change to listeners.
     *
     * @param source the object that changed
     * @param e the property change event object
     */
    void notifyPropertyChange(S source, PropertyChangeEvent<D> e);
}
