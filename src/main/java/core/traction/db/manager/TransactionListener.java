package core.traction.db.manager;

/**
 * Told once how the current transaction of a {@link RepositoryManager} ended; see
 * {@link RepositoryManager#addTransactionListener(TransactionListener)}.
 */
public interface TransactionListener {
    void notify(TransactionEvent e);
}
