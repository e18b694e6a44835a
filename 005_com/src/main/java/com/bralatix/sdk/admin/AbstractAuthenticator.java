/*
 * Base authenticator that loads owner and visitor login flags and a verification cache time from
 * the directory configuration, and gives subclasses shared login-verification steps.
 * verifyLoginBasic runs the common pre-checks before a subclass checks credentials: true means
 * accepted without a password check, false means the subclass must verify, and an exception means
 * rejection. A static clear-caches timestamp, reset by onClearCaches, makes skipVerify refuse
 * every cached verification made before it. Attempt outcomes go to ServerConfiguration unless the
 * directory is for testing.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import tsi.auth.pluggable.SecureAuthBypass;
import tsi.util.ThreadUtil;

public abstract class AbstractAuthenticator extends SimpleUserDirectoryComponent implements Authenticator {
   /**
    * Twelve hours, or 43,200,000 ms; kept until init reads CACHE_TIME.
    */
   public static final long DEFAULT_AUTH_CACHE_TIME_MS = TimeUnit.HOURS.toMillis(12);

   public static final String ALLOW_OWNER = "authenticator_allow_owner";

   public static final String ALLOW_VISITOR = "authenticator_allow_visitor";

   public static final String CACHE_TIME = "authenticator_cache_time";

   /**
    * Example with a 43,200,000 ms timeout: a login last authenticated one hour ago, after the
    * latest cache clear, returns true; one authenticated thirteen hours ago returns false.
    */
   public static final boolean skipVerify(TractionRequest req, Login<?> login, long cacheTimeout) {
      if (login == null) {
         return false;
      }
      Date lastVerify = login.getLastAuthenticated();
      if (lastVerify == null) {
         return false;
      }
      Date now = req.getTodaysDate();
      // Both tests must pass; because the comparisons are strict, a verification stamped at the
      // same millisecond as a cache clear is not skipped.
      if (now.getTime() - lastVerify.getTime() < cacheTimeout && lastClearCaches.getTime() < lastVerify.getTime()) {
         return true;
      }
      return false;
   }

   public static final void onClearCaches() {
      lastClearCaches = new Date();
   }

   /**
    * Static and volatile, so one clear applies to all instances and is visible across threads.
    */
   private static volatile Date lastClearCaches = new Date();
   
   /**
    * Stays false until init runs, so an uninitialized instance rejects owner logins.
    */
   private volatile boolean allowOwner = false;
   
   private volatile boolean allowVisitor = false;
   
   private volatile long cacheTimeMs = DEFAULT_AUTH_CACHE_TIME_MS;

   /* (non-Javadoc)
    * @see com.bralatix.sdk.admin.SimpleUserDirectoryComponent#init(com.bralatix.sdk.admin.UserDirectory,
    *      com.bralatix.sdk.props.GetProperty)
    */
   @Override
   public void init(UserDirectory directory, GetProperty settings) {
      super.init(directory, settings);
      // Values come from directory.getConfiguration() rather than the settings argument; both
      // flags default to true when the property is absent.
      allowOwner = SimpleProperties.loadBoolean(directory.getConfiguration(), ALLOW_OWNER, true);
      allowVisitor = SimpleProperties.loadBoolean(directory.getConfiguration(), ALLOW_VISITOR, true);
      // The current value, twelve hours unless changed, is the fallback.
      cacheTimeMs = SimpleProperties.loadLong(directory.getConfiguration(), CACHE_TIME, cacheTimeMs);
   }

   /* (non-Javadoc)
    * @see com.bralatix.sdk.admin.Authenticator#getAllowOwnerLogin()
    */
   @Override
   public boolean getAllowOwnerLogin() {
      return allowOwner;
   }

   /* (non-Javadoc)
    * @see com.bralatix.sdk.admin.Authenticator#getAllowVisitorLogin()
    */
   @Override
   public boolean getAllowVisitorLogin() {
      return allowVisitor;
   }

   /**
    * checkAuthenticateX
    * @param req
    * @param login
    * @throws UserDirectoryException 
    */
   protected final void checkAuthenticateX(TractionRequest req, Login<?> login) throws UserDirectoryException {
      // Returns silently when there is no principal or traction user; only named accounts get the
      // enabled check, which may throw.
      Principal principal = login.getPrincipal();
      if (principal == null) {
         return;
      }
      User loginUser = principal.getTractionUser();
      if (loginUser == null) {
         return;
      }
      if (loginUser.isNamedAccount()) {
         loginUser.checkAuthenticationEnabledX(req, login, this);
      }
   }

   /**
    * skipVerify
    * @param req
    * @param login
    * @return boolean
    */
   public final boolean skipVerify(TractionRequest req, Login<?> login) {
      return skipVerify(req, login, cacheTimeMs);
   }

   /**
    * recordFailedAuthenticationAttemptException
    * @param req
    * @param login
    * @return UserDirectoryException
    */
   protected final UserDirectoryException recordFailedAuthenticationAttemptException(TractionRequest req, Login<?> login) {
      // Builds a generic bad-credentials exception, records it, and returns it so the caller
      // decides where to throw.
      UserDirectoryException e = new UserDirectoryException(null, this,
               SecurityViolationType.BadCredentials.getMessage());
      recordFailedAuthenticationAttemptException(req, login, e);
      return e;
   }

   /**
    * onVerifyLoginFailed
    * @param req
    * @param login
    * @throws UserDirectoryException
    */
   protected final void onVerifyLoginFailed(TractionRequest req, Login<?> login) throws UserDirectoryException  {
      Debug.auth.println(getClass().getName(), ".verifyLogin: login failed for user ", login.getUsername());
      // Always throws, so callers can treat this as the end of a failed path.
      throw recordFailedAuthenticationAttemptException(req, login);
   }

   /**
    * recordFailedAuthenticationAttemptException
    * @param req
    * @param login
    * @param e
    */
   protected final void recordFailedAuthenticationAttemptException(TractionRequest req, Login<?> login, UserDirectoryException e) {
      // Testing directories skip recording, so their attempts are not counted.
      if (!getUserDirectory().isForTesting()) {
           ServerConfiguration.getInstance().recordAuthenticationAttempt(req, login, e);
      }
   }


   /**
    * recordSuccessfulAuthenticationAttempt
    * @param req
    * @param login
    */
   protected final void recordSuccessfulAuthenticationAttempt(TractionRequest req, Login<?> login) {
      if (!getUserDirectory().isForTesting()) {
           // A null exception marks the attempt as successful.
           ServerConfiguration.getInstance().recordAuthenticationAttempt(req, login, null);
      }
   }


   /**
    * verifyLoginBasic
    * @param req
    * @param res
    * @param login
    * @param clientCertificateRequired
    * @param allowLoginType
    * @return boolean
    * @throws UserDirectoryException
    */
   protected final boolean verifyLoginBasic(TractionRequest req, TractionResponse res, Login<?> login,
            boolean clientCertificateRequired, Class<? extends Login<?>> allowLoginType) throws UserDirectoryException {
      if (login == null) {
         Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: no Login supplied");
         throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
      }
      // The cache check runs before the visitor and bypass-key checks, so a recently verified
      // login returns true without those checks.
      if (skipVerify(req, login)) {
         Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: skipping verification");
         return true;
      }
      // The visitor username is accepted with no password check.
      if ("Visitor".equals(login.getUsername())) {
         Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: Visitor");
         return true;
      }
      char[] pw = login.getPassword();
      // Runs before the allowed-type check, so a login of an allowed type that carries the bypass
      // key is still rejected; thread dumps are written to the log first.
      if (SecureAuthBypass.isKey(pw)) {
         Debug.logWarning(getClass().getSimpleName() + ".verifyLogin: appear to be using webdav key");
         ThreadUtil.dumpThreads(Debug.log);
         throw new UserDirectoryException(null, this,  SecurityViolationType.SecureAuthBypassKeyPassword.getMessage());
      }
      // An exact subtype match accepts the login without a password check.
      if (allowLoginType != null && allowLoginType.isInstance(login)) {
         return true;
      }
      String userName = login.getUsername();
      // Only a login that reached this point with a null username is rejected; any other returns
      // false so the subclass verifies the credentials.
      if (userName == null) {
         Debug.auth.println(getClass().getSimpleName(), ".verifyLogin: login username == null");
         throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
      }
      return false;
   }
}
