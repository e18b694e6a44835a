/*
 * Supplies ID collection sets for users of the file-based journal: named accounts get a set loaded
 * from their stored data, other users are rejected with IllegalArgumentException, and importing
 * records always throws UnsupportedOperationException.
 */
package tsi.file;

import core.traction.journal.admin.IdCollectionManager;
import core.traction.journal.record.IdCollectionRecord;

import tsi.atom.TsiDbUser;

/**
 * Flat File-based implementation of an IdCollectionManager
 */
public final class

FileIdCollectionManager
implements IdCollectionManager<TsiDbUser>
{
	@Override
	public final void
	importIdCollection( IdCollectionRecord record )
	{
		throw new UnsupportedOperationException( "Not supported for TSIDB (file-based) Traction TeamPage journals." );
	}

	@Override
	public final FileIdCollectionSet
	getIdCollections( TsiDbUser user )
	{
		if( user.isNamedAccount() ) {
			return FileIdCollectionSet.createInstance( user );
		} else {
			throw new IllegalArgumentException( "User : " + user + " - ID collections are only defined for valid named user accounts." );
		}
	}
}
