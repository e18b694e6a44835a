/*
 * Imports id-collection records and reads the id collections for a given journal user.
 */
package core.traction.journal.admin;

import com.bralatix.sdk.IdCollectionSet;

import core.traction.journal.atom.User_;
import core.traction.journal.record.IdCollectionRecord;

public interface IdCollectionManager<U extends User_> {

	void importIdCollection(final IdCollectionRecord idcrecord);

	IdCollectionSet getIdCollections(final U journalUser);

}
