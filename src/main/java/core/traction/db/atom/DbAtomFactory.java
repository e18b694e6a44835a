/*
 * Narrows the generic atom factory to the database atom types and adds access to the journal info.
 */
package core.traction.db.atom;

import core.traction.db.admin.DbJournalInfo;
import core.traction.db.sdk.DbReferenceType;
import core.traction.journal.atom.AtomFactory;

public interface DbAtomFactory
    extends AtomFactory<DbProject, DbUser, DbTractionId, DbLabelName, DbReferenceType, DbPageName> {

    public DbJournalInfo getJournalInfo();
}
