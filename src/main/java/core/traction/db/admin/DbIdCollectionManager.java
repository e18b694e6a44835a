/*
 * Provides one shared instance that loads and updates a user's ID collections through
 * DbIdCollectionSet. Importing rebuilds the owner's set, appends one record and saves the whole
 * set.
 */
package core.traction.db.admin;

import core.traction.db.DbEngine;
import core.traction.db.atom.DbUser;
import core.traction.db.sdk.DbIdCollectionSet;
import core.traction.journal.admin.IdCollectionManager;
import core.traction.journal.record.IdCollectionRecord;

public class DbIdCollectionManager implements IdCollectionManager<DbUser> {

    /**
     * Created when the class loads; the private constructor leaves getInstance as the only way to
     * obtain it.
     */
    private static final DbIdCollectionManager instance = new DbIdCollectionManager();

    private DbIdCollectionManager() {
    }

    public static final DbIdCollectionManager getInstance() {
        return instance;
    }

    /**
     * Uses the collection owner's user from the current journal, adds the record, and saves the
     * whole set.
     */
    public void importIdCollection(IdCollectionRecord col) {
        // The journal info is read once, so the query manager and the owner lookup both come from
        // the same journal.
        final DbJournalInfo journalInfo = DbEngine.getCurrentDbJournalInfo();
        final DbIdCollectionSet set =
                DbIdCollectionSet.fromJpaObjectCollections(DbEngine.getRepositoryQueryManager(journalInfo), 
                        journalInfo.atoms().getUser(col.owner.id));
        set.addCollection(col);
        set.save();
    }

    @Override
    public final DbIdCollectionSet getIdCollections(DbUser user) {
        // Only named accounts have ID collections; any other user gets IllegalArgumentException.
        if (user.isNamedAccount()) {
            // Unlike import, this uses the no-argument query manager rather than an explicit
            // journal.
            return DbIdCollectionSet.fromJpaObjectCollections(DbEngine.getRepositoryQueryManager(), user);
        }
        throw new IllegalArgumentException("User : " + user + " - ID collections are only defined for valid named user accounts.");
    }

}
