package core.traction.journal.admin.event;

import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks property changes with the goal to notify change listeners later, once a given
 * operation has completed.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <E> the type of engine atom for this tracker
 */
public class PropertyChangeTracker<D, E> {
    /**
     * A hook to allow centralized creation of events after tracking property changes.
     *
     * @param <D> the engine's currently configured database storage type
     */
    public interface NewEvent<D> {
        /**
         * Called once for each stored change when notifyPropertiesChanged runs.
         */
        PropertyChangeEvent<D> createEvent(String propertyName, String propertyValue);
    }

    public static final class NewPropertyChangeEvent<D>
            extends AbstractEvent<D>
            implements NewEvent<D> {
        /**
         * The same database manager is placed on every event this factory creates.
         */
        public NewPropertyChangeEvent(D dbManager) {
            super(dbManager);
        }

        @Override
        public PropertyChangeEvent<D> createEvent(String propertyName, String propertyValue) {
            return new PropertyChangeEvent<>(getDbManager(), propertyName, propertyValue);
        }
    }

    private final AdminEventManager<D, E> eventManager;
    /**
     * Keeps only the last value per property name; HashMap order means notification order is not
     * defined.
     */
    private final Map<String, String> changes;

    /**
     * Main tracker option constructor with a reference to the event manager giving off the
     * property changes.
     *
     * @param eventManager the low-level property change for the atom
     */
    public PropertyChangeTracker(AdminEventManager<D, E> eventManager) {
        this.eventManager = eventManager;
        // Changes are never cleared, so calling notifyPropertiesChanged again resends them.
        this.changes = new HashMap<>();
    }

    /**
     * Save the property change for later notification, if any listener is interested in it.
     *
     * @param propertyName the name of the property changed
     * @param propertyValue the value of the property
     */
    public void storePropertyChange(String propertyName, String propertyValue) {
        // guard; don't save what no one cares about
        if (!eventManager.hasPropertyChangeListener(propertyName)) {
            // A name with no listener now is dropped for good, even if a listener registers before
            // notification.
            return;
        }

        // remember the property change
        changes.put(propertyName, propertyValue);

        // debug trace
        Debug.records.println("Remembering ", propertyName, "=", propertyValue, " on ", this);
    }

    /**
     * Notify all relevant listeners for property changes on an object.
     *
     * @param source the object that underwent changes, in some form
     * @param factory the event factory used to create events
     */
    public void notifyPropertiesChanged(final E source, final NewEvent<D> factory) {
        for(Map.Entry<String, String> change : changes.entrySet()) {
            // Each event still goes through the manager's principal-migration skip check.
            eventManager.notifyPropertyChange(source, factory.createEvent(change.getKey(), change.getValue()));
        }
    }
}
