package com.bralatix.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.admin.ForwardingLoginManager;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginKey;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.server.WebServer;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Stores {@link LoginKey} in session and upon retrieval, triggers {@link LoginKey#getLogin()}.
 * Creates session unconditionally in the {@link #setLogin(TractionRequest, TractionResponse, Login, long) } call,
 * retrieves cookie-based {@link Login} objects and stores them in a session.
 * 
 */
public class SessionLoginManager extends ForwardingLoginManager {

	
	private static final String LOGIN = "login";
	private static final String IP_ADDRESS = "ip_address";
	
	/**
	 * Delegate login manager.
	 */
	protected final LoginManager loginManager;
	
	/**
	 * @param session the session
	 * @return the current login key in the session, or null
	 * @throws IllegalStateException if failed to get the attribute from the session
	 */
	public static LoginKey<?> getLoginKeyInSession(HttpSession session) throws IllegalStateException {
		return (LoginKey<?>)session.getAttribute(LOGIN);
	}

	/**
	 * See {@link #getLoginInSession(HttpSession, TractionRequest)}, but passes null for the request,
	 * thus bypassing IP address check.
	 */
	public static final Login<?> getLoginInSession(HttpSession session) {
		return getLoginInSession(session, null);
	}

	/**
	 * @param session the session
	 * @return the current login in the session, or null if there is none
	 */
	public static final Login<?> getLoginInSession(HttpSession session, TractionRequest req) {
		if (session == null) return null;
		try {
			LoginKey<?> key = getLoginKeyInSession(session);
			if (key == null || !ipAddressMatches(req, session)) {
				return null;
			}
			return key.getLogin();
		} catch (IllegalStateException e) {
			Debug.logInfo(Debug.auth,
					e,
					"Failed to retrieve LoginKey from invalid session");
		}
		return null;
	}

	/**
	 * Store the login key for a login in the session.
	 * @param login the session
	 * @param session HTTP session to store the key inside of
	 * @throws IllegalStateException if the session has already been invalidated or the method was otherwise unable to set the attribute
	 */
	public static void setLoginInSession(Login<?> login, HttpSession session) throws IllegalStateException {
		session.setAttribute(LOGIN, login.getLoginKey());
	}

	/**
	 * Invalidates the HttpSession associated with the specified external sessionIds.
	 * This also attempts to expire the entries in the externalSessionIds datatable.
	 * @param externalSessionIds external session IDs
	 * @throws IOException if database error occurs while finding HTTP session IDs that are associated with external session IDs
	 */
	public static final void tryToInvalidateExternalSessionIds(Set<String> externalSessionIds) throws IOException {
		final Map<String, String> sessionIds =
			ServerConfiguration.getInstance().getServer().getCurrentJournal().getExternalSessionIdManager().expireExternalSessionIds(externalSessionIds);
		WebServer.getInstance().getSessionAdminOperations().invalidate(sessionIds.values());
	}

	private static final boolean ipAddressMatches(TractionRequest req, HttpSession session) throws IllegalStateException {
		if (req == null) {
			return true;
		}
		String sessionIpAddress = Objects.toString(session.getAttribute(IP_ADDRESS), null);
		if (sessionIpAddress == null) {
			return true;
		}
		String reqIpAddress = req.getRemoteIpAddress();
		if (reqIpAddress == null) {
			Debug.logWarning("No remote IP address on this request?");
			return false;
		}
		if (reqIpAddress.equals(sessionIpAddress)) {
			return true;
		}
		Debug.logWarning("Possible replay attack detected: requesting IP address "
				+ reqIpAddress
				+ " does not match session IP address "
				+ sessionIpAddress
				+ "!");
		return false;
	}

	/**
	 * Retrieves the value for {@code session_persistent_max_inactive_seconds} or {@code session_transient_max_inactive_seconds},
	 * depending the boolean {@code rememberMe}.
	 * If rememberMe is true, it retrieves {@code session_persistent_max_inactive_seconds},
	 * otherwise {@code session_transient_max_inactive_seconds}.
	 */
	private static final int getMaxInactiveIntervalSec(boolean rememberMe) {
		if (rememberMe) {
			return SimpleProperties.loadInt(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
					"session_persistent_max_inactive_seconds",
					-1);
		}
		else {
			return SimpleProperties.loadInt(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
					"session_transient_max_inactive_seconds",
					-1);
		}
	}
	
	/**
	 * Wraps other non-session-backed login managers.
	 * @param loginManager login manager
	 */
	public SessionLoginManager(LoginManager loginManager) {
		this.loginManager = loginManager;
	}
	
	public final LoginManager getWrappedLoginManager() {
		return loginManager;
	}
	
	@Override
	protected final LoginManager delegate() {
		return loginManager;
	}
	
	/**
	 * If there is a {@link Login} stored in the session that need not be revalidated, returns it,
	 * otherwise returns the result of the delegate {@link LoginManager}'s {@code getLogin} method.
	 */
	@Override
	public Login<?> getLogin(TractionRequest req, TractionResponse res)
			throws UserDirectoryException,
				ViewCompleteException,
				MessageException {
		HttpSession session = req.getSession(false);
		Login<?> login = getLoginInSession(session, req);
		if (login == null
				|| login.mustRevalidateWhenLoadedFromSession()) {
			Login<?> newlogin = loginManager.getLogin(req,
					res);
			login = newlogin;
			if (isCookieLoginManager(req)) {
				migrateCookieLoginToSession(req, res, newlogin);
			}
			if (login != null && session != null && login.mustRevalidateWhenLoadedFromSession()) {
				setLoginInSession(login, session);
			}
		}
		return login;
	}

	/**
	 * @param req request
	 * @return the cookie login manager being used, or null
	 */
	private CookieLoginManager getCookieLoginManager(TractionRequest req) {
		if (loginManager instanceof CookieLoginManager) {
			return (CookieLoginManager)loginManager;
		}
		else if (loginManager instanceof HybridLoginManager hybrid) {
			LoginManager lm = hybrid.getDelegateForRequest(req);
			if (lm instanceof CookieLoginManager) {
				return (CookieLoginManager)lm;
			}
		}
		return null;
	}

	/**
	 * @param req request
	 * @return true if the login manager is a CookieLoginManager or a HybridLoginManager delegating this request to a CookieLoginManager
	 */
	public boolean isCookieLoginManager(TractionRequest req) {
		return (getCookieLoginManager(req) != null);
	}

	/**
	 * Deletes existing cookies, stores the Login in a session.
	 * @param newlogin login to store; nothing is done if null
	 */
	public void migrateCookieLoginToSession(TractionRequest req, TractionResponse res, Login<?> newlogin) {
		if (newlogin != null) {
			try {
				CookieLoginManager cookies = getCookieLoginManager(req);
				if (cookies != null) {
					Debug.auth.println("SessionLoginManager: Migrating cookie login to sessions.");
					cookies.removeLogin(req, res);
				}
				// -99 keeps the login's current duration
				setLogin(req, res, newlogin, -99L);
			} catch (Exception e) {
				Debug.logError(e, "Failed to migrate cookie login to session");
			}
		}
	}
	
	/**
	 * Stores the login in the session, creating the session if needed.
	 * A null login removes the login instead; a duration of -99 leaves
	 * the login's duration unchanged.
	 */
	@Override
	public void setLogin(TractionRequest req,
			TractionResponse res,
			Login<?> login,
			long duration) throws UserDirectoryException, IOException {
		if (login == null) {
			removeLogin(req, res);
			return;
		}
		if (duration != -99L) {
			login.setDuration(duration);	
		}
		try {
			storeLoginInSession(req,
					login);	
		} catch (IllegalStateException e) {
			Debug.logWarning(Debug.auth, e, "Failed to store login in session that appears to be invalid");
			removeLogin(req, res);
		}
	}
	
	private final void storeLoginInSession(
			TractionRequest req,
			Login<?> login) throws IllegalStateException {
		HttpSession session = req.getSession(true);
		setLoginInSession(login, session);

		// If the user selects 'Remember me' when they log into Traction,
		// we need to generate a new session id.
		if (login.isRememberMe()) {
			req.changeSessionId();
		}
		
		String externalSessionId = login.getExternalSessionId();
		if (StringUtils.isNotBlank(externalSessionId)) {
			try {
				/* We store the association between the external session ID and this internal/WebServer session ID so that
				 this session can later be invalidated by its external session ID. */
				ServerConfiguration.getInstance().getServer().getCurrentJournal().
						getExternalSessionIdManager().setSessionIdMapping(externalSessionId, session.getId());
			} catch (Exception e) {
				Debug.logError(e, "Failed to store/update mapping for external session ID");
			}
		}

		// this is how the session will be set to invalidate itself if the client does not make requests for some period of time.
		// if the value is zero or negative, the session will never be automatically invalidated.
		session.setMaxInactiveInterval(getMaxInactiveIntervalSec(login.isRememberMe()));
		if (login.isOnlyIpAddress()) {
			String reqIpAddress = req.getRemoteIpAddress();
			if (reqIpAddress != null) {
				session.setAttribute(IP_ADDRESS, reqIpAddress);
			}
		}
	}

	@Override
	public void removeLogin(TractionRequest req, TractionResponse res)
			throws UserDirectoryException, IOException {
		try {
			loginManager.removeLogin(req, res);
		} finally {
			tryToInvalidateSession(SessionLoginManager.class, req, true);
		}
	}
}
