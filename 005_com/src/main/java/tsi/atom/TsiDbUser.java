/*
 * Resolves user IDs and names to user atoms. The four built-in accounts are shared instances
 * created once at class load. Any other ID or name is looked up in tsiDb.Passwd, and a failed
 * lookup returns the invalid instance, so the lookup methods never return null. Named users are
 * rebuilt from their TsiDbUserInfo on every call, and the password field is read again from the
 * password file using the stored ID.
 */
package tsi.atom;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.MessageException;

import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.atom.SimpleStaticUniqueUserIdentifier;
import core.traction.journal.atom.UniqueUserIdentifier;
import core.traction.journal.atom.User_;
import core.traction.journal.record.PasswordField;

import java.util.UUID;

import tsi.TsiDbUserInfo;
import tsi.admin.TsiDbAdminFactory;
import tsi.tsiDb;

@SuppressWarnings("deprecation")
public class TsiDbUser extends User_ {
	private static final TsiDbUser VISITOR = new TsiDbUser(SimpleStaticUniqueUserIdentifier.forVisitor(null));
	private static final TsiDbUser OWNER = new TsiDbUser(SimpleStaticUniqueUserIdentifier.forOwner(null));
	private static final TsiDbUser SUPER = new TsiDbUser(SimpleStaticUniqueUserIdentifier.forSuper(null));
	private static final TsiDbUser INVALID = new TsiDbUser(SimpleStaticUniqueUserIdentifier.forInvalid());

	public static final TsiDbUser visitor()
	{ return VISITOR; }

	public static final TsiDbUser owner()
	{ return OWNER; }

	public static final TsiDbUser superuser()
	{ return SUPER; }

	public static final TsiDbUser invalid()
	{ return INVALID; }

	public static final TsiDbUser forUserId( int id )
			throws IllegalStateException {
		// The reserved IDs are matched before the password-file initialization check runs, so the
		// built-in accounts resolve without it.
		switch (id) {
			case -126:
				return superuser();
			case -102:
				return invalid();
			case -69:
				return owner();
			case -1:
				return visitor();
			default:
				// Other user IDs are looked up in the password file
				TsiDbAtomUtil.checkTsiDbPasswdInitializedX();
				TsiDbUserInfo ui = tsiDb.Passwd.getUser(id);
				// An unknown ID gives the invalid user instead of null.
				if(ui == null) {
					return invalid();
				} else {
					return forUserInfo(ui);
				}
		}
	}

	public static final TsiDbUser forUserName( String name )
			throws IllegalStateException {
		// A null name maps to invalid. The built-in names compare case-insensitively, so "VISITOR"
		// or "owner" also match.
		if(name == null) {
			return invalid();
		}
		if( "Visitor".equalsIgnoreCase( name ) )
			return visitor();
		else if( "Owner".equalsIgnoreCase( name ) )
			return owner();
		else if( "(super)".equalsIgnoreCase( name ) )
			return superuser();
		else if( "(<INVALID>)".equalsIgnoreCase( name ) )
			return invalid();
		else {
			TsiDbAtomUtil.checkTsiDbPasswdInitializedX();
			TsiDbUserInfo ui = tsiDb.Passwd.getUser(name);
			if(ui == null) {
				return invalid();
			} else {
				return forUserInfo(ui);
			}
		}
	}

	/**
	 * Lookup by UUID isn't supported; this always returns the invalid user.
	 */
	public static final TsiDbUser forUserUuid( UUID uuid ) {
		return invalid();
	}

	/**
	 * Create a new {@linkplain TsiDbUser} based on a {@linkplain TsiDbUserInfo}
	 */
	public static final TsiDbUser forUserInfo(TsiDbUserInfo ui) {
		// Each call creates a new instance from the record's ID and username, with null as the
		// third identifier argument, so there is no caching here.
		return new TsiDbUser(new SimpleStaticUniqueUserIdentifier(ui.getUserId(), ui.getUsername(), null));
	}

	protected TsiDbUser( UniqueUserIdentifier id )
	{ super(id); }

	private final TsiDbUserInfo getUserinfo() {
		// This reads the password file by ID on every call, so it reflects later password changes.
		// When no entry is found, getPasswordField turns the null into
		// UnsupportedOperationException.
		return tsiDb.Passwd.getUser(id.getId());
	}

	@Override
	public IdCollectionSet getIdCollections(Context context) {
		// Only named accounts have ID collections. The two exceptions below differ only in the
		// message, which separates the invalid user from the built-in accounts.
		if (isNamedAccount())
			return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().admin().getIdCollectionManager().getIdCollections(this);
		if (!isValid())
			throw new MessageException("No ID collections available for an invalid user.");
		throw new MessageException("No ID collections available for the built-in " + this.getName() + " account.");
	}

	@Override
	public EntityProfilePictureManager<? extends TsiDbUser> getProfilePictureManager() {
		return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().admin().getProfilePictureManager().getManagerForUser(this);
	}

	@Override
	public final PasswordField getPasswordField() {
		TsiDbUserInfo ui = getUserinfo();
		if (ui == null)
			throw new UnsupportedOperationException("No password available for " + this.id.toString());
		else
			return ui.getPassword();
	}
}
