package tsi.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.log.Debug;

import tsi.auth.AuthException;

/**
 * This enumeration defines how a servable file is secured
 */
public enum RealFileServeAccessAllowedPolicy
{
	/**
	 * This is the most insecure, but least overhead option.  No security checks are made when this serve type is used.  Be careful that this is the appropriate choice.
	 */
	ALWAYS((req, path) -> {}),
	/**
	 * This policy requires that the user has read permission on the given file.
	 */
	WITH_SECURITY_CHECK((req, path) -> {
		// Logs before the check so the requirement shows in the file servlet log even when the
		// check throws.
		Debug.fileservlet.println("The requested file ", path, " requires read permission.");
		// Throws when the user lacks read permission on this path; returning normally means access
		// is granted.
		req.getUser().createSecurityManager().checkFileX(path, Permission.READ);
	}),
	/**
	 * This checks if the user has server-wide administrative access.
	 */
	FOR_SERVER_ADMINISTRATORS((req, path) -> {
		Debug.fileservlet.println("The requested file ", path, " requires server setup permission.");
		// Throws unless the user has server-wide admin rights; the path is used only for logging.
		req.getUser().createSecurityManager().checkServerAdminX();
	});

	/**
	 * Access check run for a request and file path.
	 */
	@FunctionalInterface
	private static interface Test
	{
		/**
		 * Signals denial by throwing; a normal return means access is allowed.
		 */
		void run(FileRequestParameters req, String path) throws AuthException, AuthenticationException;
	}

	private final Test test;

	private RealFileServeAccessAllowedPolicy(Test test)
	{
		this.test = test;
	}

	/**
	 * Applies this policy's access check to the given request and path.
	 * @param req
	 * @param path
	 * @throws AuthException
	 */
	public final void apply(FileRequestParameters req, String path)
	throws AuthException, AuthenticationException
	{
		// Callers must let the exception stop the serve; nothing is returned to check.
		test.run(req, path);
	}
}
