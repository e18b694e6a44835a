package core.traction.db.manager;

/**
 * How a repository transaction ended.
 */
public enum TransactionResult {
    COMMIT,
    ROLLBACK
}
