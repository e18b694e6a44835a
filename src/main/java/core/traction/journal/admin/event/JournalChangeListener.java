package core.traction.journal.admin.event;

import core.traction.journal.admin.JournalInfo;

/**
 * Listener for property changes on the journal.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <J> the type of JournalInfo for this listener
 */
public interface JournalChangeListener<D, J extends JournalInfo<J>>
        extends PropertyChangeListener<D, J> {
}
