package tsi.cache;

/**
 * Source of computed permissions for a user or project.
 *
 */
public interface PermissionsProvider {
	/**
	 * Compute project-specific permissions for the given user, for the given project.
	 *
	 * @param U_ID
	 * @param PROJ_ID
	 * @return
	 */
	long computeProjectPermissions(int U_ID, int PROJ_ID);

	/**
	 * Compute server permissions, by computing and then logically summing the across-project permissions for all projects for the given user.
	 *
	 * @param U_ID
	 * @return
	 */
	long computeServerPermissions(int U_ID);


	/**
	 * An empty/no-op implementation.
	 *
	 * For use with fakes and dummies.
	 *
	 */
	PermissionsProvider NONE = new PermissionsProvider() {
		// Grants no project permission bits, whatever the user or project.
		public final long computeProjectPermissions(int U_ID, int PROJ_ID) {
			return 0;
		}

		// Grants no server permission bits, so no user in a fake holds any capability.
		public final long computeServerPermissions(int U_ID) {
			return 0;
		}
	};
}
