package tsi.cache;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.jmx.JmxBeanProvider;
import com.bralatix.sdk.jmx.JmxRegistry;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;

import core.traction.journal.atom.User_;

import tsi.admin.ServerAdmin;

/**
 * Cache of user permissions.
 *
 */
public interface PermissionsCache {
	/**
	 * Make sufficient updates to run with max projects.
	 * @param max
	 */
	void setProjectMax(int max);

	/**
	 * Determine if the specified {@link Principal} is associated with the {@link User_}.
	 * If it is not, then it is impossible for that user's permissions to be included
	 * in the accessing {@link Principal}'s permissions.
	 *
	 */
	User_ getUserFromPrincipal(Principal principal);

	/**
	 *
	 * @param user
	 * @return {@link Principal} for user.
	 */
	Principal getPrincipalFromUser(User_ user);

	/**
	 * Records the principal to return for this user; the counterpart lookup is
	 * getPrincipalFromUser.
	 */
	void setPrincipalForUser(User_ user, Principal pfu);

	/**
	 *
	 * @param uid
	 * @param proj
	 * @return {@link tsi.Perm Perm} bits for the specified user in the specified project.
	 */
	long getProjectPermissions(int uid, short proj);

	/**
	 * Look up all users matching permissions mask (any if NP_Active is clear) for a project.
	 *
	 * @param perms
	 * @param proj
	 * @return
	 */
	int[] getProjectUsers(long perms, short proj);

	/**
	 * Look up all projects matching masks for a user.
	 *
	 * @param U_ID
	 * @param perms
	 * @param type
	 * @return
	 */
	short[] getProjects(int U_ID, long perms, short type);

	/**
	 * Return if the user has at least one active project with at least permissions as specified.
	 *
	 * @param U_ID
	 * @param perms
	 * @return
	 */
	boolean hasActiveProject(int U_ID, long perms);

	/**
	 *
	 * @param uid user ID.
	 * @return long bitmask
	 */
	public long getServerPermissions(int uid);

	/**
	 * Use server permission bits to find which users have which capabilities.
	 *
	 * @param perms
	 *            permissions
	 * @return <code>int[]</code>
	 */
	public int[] getServerUsers(long perms);

	/**
	 * Expire all users, then all projects for a specific project.
	 *
	 * @param proj
	 */
	void expireProject(short proj);

	/**
	 * Deep expire specified user's permissions.
	 *
	 * @param uid
	 */
	void expireUser(int uid);

	/**
	 * Expire all project and all user permissions.
	 */
	void expireAll();

	/**
	 * Expire all principal mappings.
	 */
	void expirePrincipalMappings();

	/**
	 * Snapshot of cache sizes; the JMX bean below calls this on every attribute read.
	 */
	PermissionsCacheStats getStats();


	/**
	 * JMX view that resolves the live cache through ServerAdmin on each getter, so it follows
	 * whichever PermissionsCache the journal currently holds.
	 */
	final class PermissionsCacheData implements PermissionsCacheDataMBean {
		/**
		 * Each getter fetches a fresh stats object, so values read in a row may come from
		 * different snapshots.
		 */
		private final PermissionsCacheStats stats() {
			return ServerAdmin.getJournalInfo().getPermissionsCache().getStats();
		}

		public final long getTotalByteSize() { return stats().totalByteSize; }

		public final int getNumProjects() { return stats().numProjects; }

		public final int getNumUsersKnown() { return stats().numUsersKnown; }

		public final int getNumPrincipals() { return stats().numPrincipals; }
	}

	/**
	 * Registers one PermissionsCacheData bean; the bean has no state of its own, so a single
	 * instance serves for the provider's lifetime.
	 */
	final class CurrentPermissionsCacheJmxBeanProvider extends JmxBeanProvider {
		private final PermissionsCacheDataMBean stats = new PermissionsCacheData();

		public CurrentPermissionsCacheJmxBeanProvider() {}

		public final void registerJmxBeans(JmxRegistry registry) {
			registry.addMBean(stats);
		}
	}

	/**
	 * MBean interface for the attributes exposed through JMX; the getter names match the
	 * PermissionsCacheStats fields they report.
	 */
	static interface PermissionsCacheDataMBean {
		public long getTotalByteSize();

		public int getNumProjects();

		public int getNumUsersKnown();

		public int getNumPrincipals();
	}
}
