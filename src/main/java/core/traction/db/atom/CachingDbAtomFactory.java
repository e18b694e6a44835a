/*
 * Wraps a delegate DbAtomFactory in the shared caching atom factory, so lookups go through a
 * DbAtomCache. Journal info is always read from the delegate.
 */
package core.traction.db.atom;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.sdk.DbReferenceType;
import core.traction.journal.atom.AbstractAtomFactory;
import core.traction.journal.atom.AbstractCachingAtomFactory;

public final class CachingDbAtomFactory
    extends AbstractCachingAtomFactory<DbProject, DbUser, DbTractionId, DbLabelName, DbReferenceType, DbPageName, AbstractAtomFactory<DbProject, DbUser, DbTractionId, DbLabelName, DbReferenceType, DbPageName>>
    implements DbAtomFactory {

    public CachingDbAtomFactory(AbstractAtomFactory<DbProject, DbUser, DbTractionId, DbLabelName, DbReferenceType, DbPageName> dbAtoms, DbAtomCache dbAtomCache) {
        super(dbAtoms, dbAtomCache);
    }

    public final DbAtomFactory delegateDbAtomFactory() {
        // The cast only works if the delegate given to the constructor also implements
        // DbAtomFactory. Any other delegate throws ClassCastException here.
        return (DbAtomFactory) delegate();
    }

    @Override
    public final DbJournalInfo getJournalInfo() {
        return delegateDbAtomFactory().getJournalInfo();
    }
}
