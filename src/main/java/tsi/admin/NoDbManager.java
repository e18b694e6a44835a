package tsi.admin;

/**
 * The database-manager type of the journals that keep no relational database (the tsi journal and
 * the no-journal state), where a {@link core.traction.db.manager.RepositoryManager} stands for RDB
 * journals. Their admin events carry no manager (null), so this type is never instantiated.
 */
public final class NoDbManager {
    private NoDbManager() {
    }
}
