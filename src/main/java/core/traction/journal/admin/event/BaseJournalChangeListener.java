package core.traction.journal.admin.event;

import core.traction.journal.admin.JournalInfo;

/**
 * An adapter class that implements the JournalChangeListener.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <J> the type of JournalInfo for this listener
 */
public class BaseJournalChangeListener<D, J extends JournalInfo<J>>
        extends BasePropertyChangeListener<D, J>
        implements JournalChangeListener<D, J> {
}
