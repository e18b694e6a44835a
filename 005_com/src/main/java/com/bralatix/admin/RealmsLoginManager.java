/*
 * Implements HTTP Basic authentication for the login framework. getLogin decodes a "Basic"
 * Authorization header into a SimpleLogin, and decodes the user name a second time for internal
 * WebDAV requests. With no header, it returns null instead of demanding credentials when the
 * Referer host equals the Host header, or when a visitor may read the requested path and the user
 * agent is not one of the listed WebDAV clients. Otherwise it throws, and promptLogin answers with
 * a 401 challenge. This class never stores logins: keepLogin returns false and setLogin throws.
 */
package com.bralatix.admin;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.TractionSecurityManager_;

/*
 * Authentication using HTTP Basic realms:
 * always prompt for a username and password instead of redirecting to a login form.
 */
public class RealmsLoginManager extends AbstractLoginManager {
	/**
	 * If TRUE, journal authentication is allowed for users with externally
	 * managed accounts.
	 */
	private static final String PROP_NAME_JOURNAL_AUTHENTICATION_ALLOWED = "external_users_allow_journal_authentication";

	/**
	 * These fragments are matched case-insensitively against the User-Agent header by
	 * alwaysPrompt; any match forces a prompt even for paths a visitor may read.
	 */
	protected static final String UA_HEADER_FRAGMENT_WEBDRIVE = "webdrive";
	protected static final String UA_HEADER_FRAGMENT_WEBDAVFS = "webdavfs";
	protected static final String UA_HEADER_FRAGMENT_MSWEBDAV = "microsoft-webdav-miniredir";

	/**
	 * Used to support {@link #allowsJournalAuthenticationForExternallyManagedAccounts()}.
	 */
	private volatile boolean allowsJournalAuthenticationForExternallyManagedAccounts = false;

	@Override
	public void init(UserDirectory directory, GetProperty settings) {
		// The flag is read once here and defaults to false when the property is absent.
		super.init(directory, settings);
		this.allowsJournalAuthenticationForExternallyManagedAccounts =
				settings.getBooleanProperty(PROP_NAME_JOURNAL_AUTHENTICATION_ALLOWED, false);
	}

	@Override
	public boolean keepLogin(TractionRequest req, TractionResponse res, User user) {
		return false;
	}

	@Override
	public Login<?> createLogin(TractionRequest req, String user, char[] password, ClientCertificate certificate) {
		return new SimpleLogin(user, password, certificate);
	}

	@Override
	public Login<?> getLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException {
		Login<?> ret = null;
		String auth = req.getHeader("Authorization");
		if (auth != null) {
			// The header must begin exactly with "Basic"; any other scheme, or leading whitespace,
			// makes indexOf return something other than 0 and is rejected.
			if (auth.indexOf("Basic") != 0) {
				throw new UserDirectoryException(null, this, SecurityViolationType.AuthorizationHeaderRequiresBasic.getMessage());
			}
			// substring(6) skips the six characters of "Basic " so that only the base64 payload is
			// decoded.
			String tractionid = Base64Util.getDecodedString(auth.substring(6), Debug.auth);
			ret = new SimpleLogin(tractionid, req.getClientCertificate());
			if (req.isInternalWebdavRequest()) {
				// Internal WebDAV requests carry a base64-encoded user name, so decode it once more.
				String username = ret.getUsername();
				username = Base64Util.getDecodedString(username, Debug.auth);
				ret.setUsername(username);
			}
		}
		else {
			// Without credentials, a request whose Referer host equals its Host header falls
			// through and returns a null login without a prompt. A missing Host header never
			// counts as a match.
			boolean refererIsTraction = false;
			String requestHost = req.getHeader("Host");
			String referer = req.getHeader("Referer");
			String refererHost = UrlUtil.getHostFromURL(referer);
			refererIsTraction = (requestHost != null && requestHost.equals(refererHost));
			if (!refererIsTraction) {
				// The checked path joins the servlet path and path info, for example "/files" plus
				// "/a/b.txt" gives "/files/a/b.txt".
				String uri = req.getServletPath();
				String pathinfo = req.getPathInfo();
				if (pathinfo != null) {
					uri += pathinfo;
				}
				TractionSecurityManager_ visitorSecurity = Engine.atoms.getVisitorUser().createSecurityManager();
				String uaHeader = req.getHeader("user-agent");
				// Both conditions must hold to skip the prompt: the visitor user may read the
				// path, and the client is not a listed WebDAV agent.
				if (visitorSecurity.checkFileQ(uri, Permission.READ)
						&& !alwaysPrompt(uaHeader)) {
					Debug.auth.println("RealmsLoginManager.getLogin: visible to visitor, not prompting. Useragent is ", uaHeader);
				}
				else {
					// Every other credential-less request ends here, so the caller can trigger
					// promptLogin.
					throw new UserDirectoryException(null, this, SecurityViolationType.AuthorizationHeaderMissing.getMessage(), null);
				}
			}
		}

		Debug.auth.println("RealmsLoginManager.getLogin: returning ", ret);
		return ret;
	}

	private final boolean alwaysPrompt(String uaHeader) {
		// A missing User-Agent never forces a prompt, so access then depends only on the visitor
		// read check.
		if (uaHeader == null) {
			Debug.useragent.println("No realms useragent header");
			return false;
		}
		Debug.useragent.println("Realms useragent = ", uaHeader);
		if (StringUtils.containsIgnoreCase(uaHeader, UA_HEADER_FRAGMENT_WEBDRIVE)
	 			|| StringUtils.containsIgnoreCase(uaHeader, UA_HEADER_FRAGMENT_WEBDAVFS)
			 	|| StringUtils.containsIgnoreCase(uaHeader, UA_HEADER_FRAGMENT_MSWEBDAV)) {
			return true;
		}
		return false;
	}

	@Override
	public void promptLogin(TractionRequest req,
			TractionResponse res,
			Login<?> login,
			FormattedMessage loginMessage,
			String afterLoginURL)
					throws UserDirectoryException, IOException {
		Debug.auth.println("RealmsLoginManager.promptLogin: 401 UNAUTHORIZED");
		// The status and the WWW-Authenticate challenge are set together; the realm name is fixed
		// for every request.
		res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		res.setHeader("WWW-Authenticate", "Basic realm=\"Traction\"");
	}

	@Override
	public void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration)
			throws UserDirectoryException, IOException {
		// Logins are stored by a wrapping SessionLoginManager, never here.
		throw new UnsupportedOperationException("Configuration error: RealmsLoginManager requires SessionLoginManager.");
	}

	@Override
	public void removeLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException, IOException {
		// Logout only throws when the old redirect-on-logout behaviour is enabled; otherwise
		// nothing is cleared here.
		if (useOldRedirectToLoginFormOnLogout()) {
			throw new UserDirectoryException(null, this, SecurityViolationType.SecureLogoutConfirmationAndWarning.getMessage());
		}
	}

	@Override
	public final boolean allowsJournalAuthenticationForExternallyManagedAccounts() {
		return this.allowsJournalAuthenticationForExternallyManagedAccounts;
	}

}
