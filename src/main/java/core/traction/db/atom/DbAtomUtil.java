/*
 * Static helpers that fetch the current journal's atom factory or build a new direct or caching
 * factory for a given journal.
 */
package core.traction.db.atom;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;

public final class DbAtomUtil {

    public static final DbAtomFactory atoms() {
        DbJournalInfo journalInfo = DbEngine.getCurrentDbJournalInfo();
        return journalInfo.atoms();
    }

    public static final DirectDbAtomFactory createAtomFactory(DbJournalInfo journalInfo) {
        return new DirectDbAtomFactory(journalInfo);
    }

    public static final DbAtomFactory createCachingAtomFactory(DbJournalInfo journalInfo) {
        DirectDbAtomFactory dbAtoms = createAtomFactory(journalInfo);
        // One direct factory serves as both the delegate that answers lookups and the source the
        // cache loaders read from.
        return new CachingDbAtomFactory(dbAtoms, DbAtomCache.createInstance(dbAtoms));
    }
}
