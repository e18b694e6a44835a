package core.traction.sdk.security;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Permission;

import tsi.sdk.TractionSecurityManager_;

/**
 * Classifies a user into read permission groups: read-published, read-own,
 * read-drafts, or no-read. This may be used by clients to allow them to
 * determine what to show to the current user.
 */
public enum ReadPermissionLevel
{
	/**
	 * User has no read permission.
	 */
	NONE(),
	/**
	 * User can read entries that they created.
	 */
	OWN(),
	/**
	 * User can read published entries, not necessarily created by this user.
	 */
	PUBLISHED(),
	/**
	 * User can read unpublished entries, not necessarily created by this user.
	 */
	DRAFTS();

	/**
	 * Checked from the widest level to the narrowest, so a user holding several permissions gets
	 * the highest level.
	 */
	public static final ReadPermissionLevel get(final Project project, final TractionSecurityManager_ security)
	{
		if (security.checkPermissionQ(project, Permission.READ_DRAFTS))
			return DRAFTS;
		if (security.checkPermissionQ(project, Permission.READ))
			return PUBLISHED;
		if (security.checkPermissionQ(project, Permission.READ_OWN))
			return OWN;
		return NONE;
	}

	/**
	 * The levels are nested: each higher level includes every right of the levels below it.
	 */
	public final boolean canReadOwn()
	{
		switch (this) {
		case OWN:
		case PUBLISHED:
		case DRAFTS:
			return true;
		default:
			return false;
		}
	}

	public final boolean canReadPublished()
	{
		switch (this) {
		case PUBLISHED:
		case DRAFTS:
			return true;
		default:
			return false;
		}
	}

	public final boolean canReadDrafts()
	{
		switch (this) {
		case DRAFTS:
			return true;
		default:
			return false;
		}
	}
}
