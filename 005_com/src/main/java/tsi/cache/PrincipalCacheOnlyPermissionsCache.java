/*
 * Serves as a permissions cache that answers none of the permission queries: every project,
 * server, expiry and stats method overridden here throws UnsupportedOperationException, so only
 * the principal-mapping members inherited from AbstractPermissionsCache remain usable. It is built
 * with PermissionsProvider.NONE, whose computations all return 0.
 */
package tsi.cache;

import com.bralatix.sdk.util.cache.PermissionsCacheStats;

import core.traction.journal.admin.JournalInfo;

public final class PrincipalCacheOnlyPermissionsCache extends AbstractPermissionsCache {

	public PrincipalCacheOnlyPermissionsCache(JournalInfo<?> journalInfo) {
		super(journalInfo, PermissionsProvider.NONE);
	}

	/**
	 * Does nothing instead of throwing, so calling it with any max has no effect.
	 */
	@Override
	public final void setProjectMax(int max) {}


	@Override
	public final long getProjectPermissions(int uid, short proj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int[] getProjectUsers(long perms, short proj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final short[] getProjects(int U_ID, long perms, short type) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean hasActiveProject(int U_ID, long perms) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final long getServerPermissions(int uid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final int[] getServerUsers(long perms) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void expireProject(short proj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void expireUser(int uid) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Also throws, so any superclass path that fills stats through this hook fails here.
	 */
	@Override
	protected final void populateStats(PermissionsCacheStats stats) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final void expireAll() {
		throw new UnsupportedOperationException();
	}
}
