package core.traction.db.manager;

/**
 * The end of a repository transaction: the repository manager it ran in and whether it was
 * committed or rolled back.
 */
public final class TransactionEvent {
    public final RepositoryManager rm;
    public final TransactionResult result;

    public TransactionEvent(RepositoryManager rm, TransactionResult result) {
        this.rm = rm;
        this.result = result;
    }
}
