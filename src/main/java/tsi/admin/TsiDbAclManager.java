/*
 * Exposes a single database-backed ACL provider, built from the journal info at creation, and
 * registers no ACL or group change listeners.
 */
package tsi.admin;

import com.bralatix.sdk.admin.UserDirectory;

import core.traction.journal.admin.acl.AclManager;
import core.traction.journal.admin.acl.AclProvider;

import tsi.sdk.admin.acl.TsiDbAclProvider;

/**
 * ACL manager implementation backed by the native DB.
 */
public final class TsiDbAclManager implements AclManager {

	private final TsiDbAclProvider acls;

	public static final TsiDbAclManager createInstance( final TsiDbJournalInfo journalInfo )
	{
		return new TsiDbAclManager( journalInfo );
	}

	private TsiDbAclManager( final TsiDbJournalInfo journalInfo )
	{
		acls = TsiDbAclProvider.createInstance( journalInfo );
	}

	/**
	 * The directory argument is ignored, so every caller gets the same provider instance.
	 */
	@Override
	public final AclProvider getAclProvider( final UserDirectory directory )
	{
		return acls;
	}

	@Override
	public final void addAclAndGroupChangeEventListeners()
	{
		//No listeners to register here.
	}

}
