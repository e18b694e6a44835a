package core.traction.journal.admin.event;

import java.util.Set;

import core.traction.journal.admin.JournalInfo;

/**
 * Event manager dealing with journal-level property changes.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <J> the type of JournalInfo for this manager
 */
public interface JournalEventManager<D, J extends JournalInfo<J>>
        extends AdminEventManager<D, J> {
    /**
     * Save a journal property change listener. The given set of property names will be tracked via
     * this listener; the set may be <code>null</code>.
     *
     * @param propertyNames this listener's property names to track
     * @param listener the journal change listener
     */
    void addJournalChangeListener(Set<String> propertyNames, JournalChangeListener<D, J> listener);
}
