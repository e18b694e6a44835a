package com.bralatix.sdk.admin;

import com.bralatix.admin.CookieLoginManager;
import com.bralatix.admin.HybridLoginManager;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Finds a login object in the session and then causes the
 * wrapped {@link LoginManager} to update or replace that login as needed.
 *
 */
public class SessionLoginManager extends ForwardingLoginManager  {

   /**
    * Name of the {@link Login} object in the session
    */
   private static final String LOGIN = "login";
   /**
    * Name of the original IP address of the session
    */
   private static final String IP_ADDRESS = "ip_address";

   /**
    * @param session the session to read from
    */
   public static LoginKey<?> getLoginKeyInSession(HttpSession session) {
      // Throws ClassCastException if another kind of object is stored under "login", and
      // IllegalStateException on an invalidated session.
      return (LoginKey<?>) session.getAttribute(LOGIN);
   }

   /**
    * @param session source of the session
    * @return the Login attribute in the session
    */
   public static final Login<?> getLoginInSession(HttpSession session) {
      return getLoginInSession(session, null);
   }

   /**
    * @param session source of the session
    * @param req the request whose IP address is to be checked against
    *            the IP address of the session
    * @return the {@link Login} attribute in the session
    */
   public static final Login<?> getLoginInSession(HttpSession session, TractionRequest req) {
      if (session == null) return null;
      try {
         LoginKey<?> key = SessionLoginManager.getLoginKeyInSession(session);
         // An IP mismatch is handled as no login at all, so findLogin asks the wrapped manager
         // again and may replace the session login.
         if (key == null || !SessionLoginManager.ipAddressMatches(req, session)) {
            return null;
         }
         return key.getLogin();
      } catch (IllegalStateException e) {
         Debug.logInfo(Debug.auth, e, "Failed to retrieve LoginKey from invalid session");
         return null;
      }
   }

   /**
    * @param login the login to be stored in the session
    * @param session the session to store the login in
    * @throws IllegalStateException if this session is not valid
    */
   public static void setLoginInSession(Login<?> login, HttpSession session) throws IllegalStateException {
      session.setAttribute(LOGIN, login.getLoginKey());
   }

   /**
    * @param req the incoming request
    * @param session the session holding the stored IP address
    * @return true if there is no request, no IP address stored in the session, or else
    *         the stored IP matches the remote IP address of the request.
    * @throws IllegalStateException if the session to be checked is not valid
    */
   private static final boolean ipAddressMatches(TractionRequest req, HttpSession session) throws IllegalStateException {
      // A null request skips the IP check, which is how the single-argument getLoginInSession
      // reads the login without checking.
      if (req == null) return true;
      String sessionIpAddress = Objects.toString(session.getAttribute(IP_ADDRESS), null);
      if (sessionIpAddress == null) {
         return true;
      }
      String reqIpAddress = req.getRemoteIpAddress();
      if (reqIpAddress == null) {
         Debug.logWarning("No remote IP address on this request?");
         // When the session has a stored IP, a request without one is refused rather than let
         // through.
         return false;
      }
      if (reqIpAddress.equals(sessionIpAddress))
         return true;

      Debug.logWarning("Possible replay attack detected: requesting IP address " + reqIpAddress +
            " does not match session IP address " + sessionIpAddress + "!");

      return false;
   }

   private static final int getMaxInactiveIntervalSec(boolean rememberMe) {
      if (rememberMe)
         return SimpleProperties.loadInt(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "session_persistent_max_inactive_seconds", -1);
      else
         return SimpleProperties.loadInt(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "session_transient_max_inactive_seconds", -1);
   }

   protected final LoginManager loginManager;

   /**
    * @param loginManager the LoginManager that this class is wrapping
    */
   public SessionLoginManager(LoginManager loginManager) {
      this.loginManager = loginManager;
   }

   /**
    * Returns the {@link Login} from the session, or falls back to the wrapped LoginManager if one
    * doesn't exist. If the login from the session must be revalidated, re-validates it
    * (see {@link #getRevalidatedLogin(TractionRequest, TractionResponse, HttpSession, Login)}).
    *
    * @see com.bralatix.sdk.admin.LoginManager#findLogin(com.bralatix.sdk.http.TractionRequest, com.bralatix.sdk.http.TractionResponse)
    */
   @Override
   public Login<?> findLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException {
      HttpSession session = req.getSession(false);
      if (session == null) {
         return loginManager.findLogin(req, res);
      }
      Login<?> login = getLoginInSession(session, req);
      if (login == null) {
         login = loginManager.findLogin(req, res);
         if (login != null) {
            // Only logins found on the request are cached in the session; a null result leaves the
            // session untouched.
            SessionLoginManager.setLoginInSession(login, session);
         }
         return login;
      } else if (login.mustRevalidateWhenLoadedFromSession()) {
         // The revalidated login, possibly null, is returned instead of the session's copy.
         return getRevalidatedLogin(req, res, session, login);
      }
      return login;
   }

   /**
    * Asks the wrapped LoginManager to revalidate the login, keeping the later "last authenticated" time,
    * migrates a cookie login to the session when the wrapped manager uses cookies, and stores the
    * revalidated login in the session.
    *
    * @see com.bralatix.sdk.admin.LoginManager#getRevalidatedLogin(com.bralatix.sdk.http.TractionRequest, com.bralatix.sdk.http.TractionResponse, javax.servlet.http.HttpSession, com.bralatix.sdk.admin.Login)
    */
   @Override
   public Login<?> getRevalidatedLogin(TractionRequest req, TractionResponse res, HttpSession session, Login<?> login) throws UserDirectoryException {
      Login<?> validatedLogin = loginManager.getRevalidatedLogin(req, res, session, login);
      // Keeps the earlier login's time if it is later, so revalidation never moves the
      // last-authenticated time backwards.
      if (validatedLogin != null) validatedLogin.setLastAuthenticatedIfLater(login.getLastAuthenticated());
      login = validatedLogin;

      // performs a one-way migration of the validated login from the cookie to the session
      if (isCookieLoginManager(req)) {
         // Runs even when login is null; migrateCookieLoginToSession then does nothing.
         migrateCookieLoginToSession(req, res, login);
      }

      if (login != null) {
         // Stores the key again because the wrapped manager may return a new login object.
         SessionLoginManager.setLoginInSession(login, session);
      }

      return login;
   }

   /**
    * Stores the login into the session and sets the session's max-inactive interval according
    * to the value of {@link Login#isRememberMe()}. A null login removes the login.
    * @see  SessionLoginManager#setLoginInSession(Login, HttpSession)
    *
    * @see com.bralatix.sdk.admin.LoginManager#setLogin(com.bralatix.sdk.http.TractionRequest, com.bralatix.sdk.http.TractionResponse, com.bralatix.sdk.admin.Login, long)
    */
   @Override
   public void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration) throws UserDirectoryException, IOException {
      if (login == null) {
         removeLogin(req, res);
      } else {
         // -99 leaves the login's duration unchanged
         if (duration != -99L) {
            login.setDuration(duration);
         }
         try {
            storeLoginInSession(req, login);
         } catch (IllegalStateException e) {
            Debug.logWarning(Debug.auth, e, "Failed to store login in session that appears to be invalid");
            // An invalid session means the login could not be stored, so everything is cleared
            // rather than leaving a half-stored login.
            removeLogin(req, res);
         }
      }
   }

   /**
    * Delegate to the wrapped LoginManager and then invalidate the session.
    *
    * @see com.bralatix.sdk.admin.LoginManager#removeLogin(com.bralatix.sdk.http.TractionRequest, com.bralatix.sdk.http.TractionResponse)
    */
   @Override
   public void removeLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException, IOException {
      try {
         loginManager.removeLogin(req, res);
      } finally {
         // In finally so the session is invalidated even when the wrapped manager throws.
         AbstractLoginManager.tryToInvalidateSession(SessionLoginManager.class, req, true);
      }
   }

   /**
    * Whether the wrapped login manager is a {@link CookieLoginManager}, or
    * a {@link HybridLoginManager} that delegates to a CookieLoginManager for this request.
    * @param req the request that is searching for this login manager
    * @return true if the wrapped login manager is a CookieLoginManager
    */
   public boolean isCookieLoginManager(TractionRequest req) {
      return getCookieLoginManager(req) != null;
   }

   /**
    * Removes the cookie login, if any, and stores the given login in the session.
    * <p>
    * This method does not throw; any exception is logged.
    * </p>
    *
    * @param req current request
    * @param newLogin the login to store; nothing is done if it is null
    */
   public void migrateCookieLoginToSession(TractionRequest req, TractionResponse res, Login<?> newLogin) {
      try {
         if (newLogin != null) {
            // Checked per request because a HybridLoginManager may choose a different delegate
            // each time.
            CookieLoginManager cookies = getCookieLoginManager(req);
            if (cookies != null) {
               Debug.auth.println(getClass().getSimpleName(), ": Migrating cookie login to sessions.");

               // clear the current cookie
               cookies.removeLogin(req, res);
            }
            // store the login in the session - which also sets the session duration
            setLogin(req, res, newLogin, -99L);
         }
      } catch (Exception e) {
         // Failures are only logged so that revalidation still returns the login.
         Debug.logError(e, "Failed to migrate cookie login to session");
      }
   }

   public final LoginManager getWrappedLoginManager() {
      return loginManager;
   }

   @Override
   protected final LoginManager delegate() {
      return loginManager;
   }

   /**
    * Store the login in the session of the specified request, record any external session id mapping,
    * set the session's max-inactive interval and, if required, record the client's IP address.
    *
    * @throws IllegalStateException if the session has already been invalidated.
    */
   private final void storeLoginInSession(TractionRequest req, Login<?> login) throws IllegalStateException {
      HttpSession session = req.getSession(true);
      SessionLoginManager.setLoginInSession(login, session);

      // remembered logins get a new session id
      if (login.isRememberMe()) {
         // The id changes after the login is stored, so the login stays while the client gets a
         // fresh id; the external mapping below uses the new id.
         req.changeSessionId();
      }

      // storeExternalSessionIdMapping
      String externalSessionId = login.getExternalSessionId();
      if (StringUtils.isNotBlank(externalSessionId)) {
         try {
            // A mapping failure is logged and does not stop the login from being stored.
            ServerConfiguration.getInstance().getServer().setSessionIdMapping(externalSessionId, session.getId());
         } catch (Exception e) {
            Debug.logError(e, "Failed to store/update mapping for external session ID");
         }
      }

      // set the session duration
      session.setMaxInactiveInterval(getMaxInactiveIntervalSec(login.isRememberMe()));

      // optionally record IP address
      if (login.isOnlyIpAddress()) {
         String reqIpAddress = req.getRemoteIpAddress();
         if (reqIpAddress != null) {
            // With no remote IP nothing is stored, so ipAddressMatches will later accept any
            // address for this session.
            session.setAttribute(IP_ADDRESS, reqIpAddress);
         }
      }
   }

   /**
    * @see #isCookieLoginManager(TractionRequest)
    * @param req current request
    * @return the potential cookie login manager
    */
   private final CookieLoginManager getCookieLoginManager(TractionRequest req) {
      if (loginManager instanceof CookieLoginManager) {
         return (CookieLoginManager)loginManager;
      } else if (loginManager instanceof HybridLoginManager) {
         LoginManager lm = ((HybridLoginManager)loginManager).getDelegateForRequest(req);
         if (lm instanceof CookieLoginManager) {
            return (CookieLoginManager)lm;
         }
      }
      return null;
   }
}
