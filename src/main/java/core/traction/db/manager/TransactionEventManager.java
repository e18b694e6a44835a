package core.traction.db.manager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The listeners waiting for the end of the current transaction of one repository manager. Each
 * listener is told once: the set is emptied before the listeners run, so a listener that runs a
 * transaction of its own (and listeners added meanwhile) waits for the next end of transaction.
 * A listener added twice before the end is told once.
 */
final class TransactionEventManager {
    private final Set<TransactionListener> listeners = new LinkedHashSet<TransactionListener>();

    synchronized void add(TransactionListener l) {
        listeners.add(l);
    }

    synchronized void remove(TransactionListener l) {
        listeners.remove(l);
    }

    void notify(RepositoryManager rm, TransactionResult result) {
        List<TransactionListener> toNotify;
        synchronized (this) {
            if (listeners.isEmpty()) {
                return;
            }
            toNotify = new ArrayList<TransactionListener>(listeners);
            listeners.clear();
        }
        TransactionEvent e = new TransactionEvent(rm, result);
        for (TransactionListener l : toNotify) {
            l.notify(e);
        }
    }
}
