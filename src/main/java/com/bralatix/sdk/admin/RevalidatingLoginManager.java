package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.User;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import javax.servlet.http.HttpSession;

/**
 * This "abstract" LoginManager handles authentication mechanisms where revalidation
 * is supposed to always occur.
 *
 * @param <L> the concrete login type
 */
@Beta
public abstract class RevalidatingLoginManager<L extends Login<L>> extends AbstractLoginManager {

   public RevalidatingLoginManager(UserDirectory directory, String name) {
      super(directory, name);
   }

   /**
    * Creates a new login from the request, without any login from the session.
    */
   @Override
   public final Login<?> findLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException {
      // No session is created here; a null session and a null session login mean only the request
      // itself can yield a login, and a null result becomes the Welcome violation rather than a
      // null return.
      return createNewOrUpdatedLogin(req, res, req.getSession(false), null);
   }

   /**
    * The login is kept unless the protocol itself is expected on every request.
    */
   @Override
   public boolean keepLogin(TractionRequest req, TractionResponse res, User user) {
      // Only PROTOCOL mode drops the login, so the protocol handshake is expected again on the
      // next request; every other mode keeps it.
      switch (AuthorizationMode.get(getAuthorizationModeParameters(req))) {
         case PROTOCOL:
            return false;
         default:
            return true;
      }
   }

   /**
    * Creates a new or updated login, using the session's login only if it is of this manager's login type.
    */
   @Override
   public final Login<?> getRevalidatedLogin(TractionRequest req, TractionResponse res, HttpSession session, Login<?> loginFromSession)
      throws UserDirectoryException {
      // A session login of another manager's type is passed on as null, so it cannot be
      // revalidated here and NONE_ALLOW_SKIP then finds nothing to fall back to.
      return createNewOrUpdatedLogin(req, res, session, ObjectsUtil.castIfAssignmentCompatible(loginFromSession, getLoginType()));
   }

   /**
    * @return the name of the authentication protocol, used in debug output
    */
   public abstract String getProtocolName();

   protected abstract Class<L> getLoginType();

   protected final L createNewOrUpdatedLogin(TractionRequest req, TractionResponse res, HttpSession session, L loginFromSession)
         throws UserDirectoryException {
      L ret = null;
      // Every path either returns a non-null login or throws UserDirectoryException; callers never
      // receive null from this method.
      switch (AuthorizationMode.get(getAuthorizationModeParameters(req))) {
         case PROTOCOL:
            // ignore existing login
            ret = createPrototolSpecificLogin(req, res);
            break;
         case BASIC:
            // use basic no matter what
            ret = createLoginFromBasic(req);
            break;
         case BASIC_OR_PROTOCOL_EXPECTED:
            Debug.auth.println(getClass().getSimpleName(), ": Not ", getProtocolName(), " or Basic");
            // The two "expected" modes always fail, with the message chosen by the subclass,
            // before any login is built.
            throw new UserDirectoryException(null, this, getBasicOrProtocolExpectedSecurityViolationType().getMessage());
         case PROTOCOL_EXPECTED:
            Debug.auth.println(getClass().getSimpleName(), ": Not ", getProtocolName());
            throw new UserDirectoryException(null, this, getProtocolExpectedSecurityViolationType().getMessage());
         case NONE_ALLOW_SKIP:
            // fall back to present login if there is one
            ret = loginFromSession == null ? null : createRevalidatedLogin(req, loginFromSession);
            break;
      }

      Debug.auth.println(getClass().getSimpleName(), ": returning ", ret);

      // A null from any subclass factory method also ends here, so subclasses may return null to
      // reject a request.
      if (ret == null) {
         throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
      }

      return ret;
   }

   /**
    * waitMS is handed to skipVerify and decides how long a copied session login may be reused
    * before it counts as expired.
    */
   protected final L createLoginFromSessionLogin(TractionRequest req, L loginFromSession, long waitMS) {
      // copy the session's login, then keep it only while it has not expired
      L login = copyLogin(req, loginFromSession);

      // The check runs on the copy, so the session's own login object is never handed back by this
      // method.
      if (AbstractAuthenticator.skipVerify(req, login, waitMS)) {
         Debug.auth.println("NtlmLogin.getLoginFromSession: re-using unexpired login from session");
         return login;
      } else {
         Debug.auth.println("NtlmLogin.getLoginFromSession: discarding expired login from session (last authenticated ", login.getLastAuthenticated(), ");"
                + " this should cause a challenge to be sent to make the browser/user re-authenticate");
         // Returning null makes createNewOrUpdatedLogin throw the Welcome violation, which starts
         // re-authentication.
         return null;
      }
   }

   // **************************************************************************************************************************
   // methods subclasses need to implement
   // **************************************************************************************************************************

   protected abstract AuthorizationMode.Parameters getAuthorizationModeParameters(TractionRequest req);

   protected abstract L createPrototolSpecificLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException;

   protected abstract L createLoginFromBasic(TractionRequest req, String tractionUserId);

   protected abstract L createRevalidatedLogin(TractionRequest req, L loginFromSession);

   /**
    * @return security violation type when we wanted Basic or protocol, but didn't get that
    */
   protected abstract SecurityViolationType getBasicOrProtocolExpectedSecurityViolationType();

   /**
    * @return security violation type when we wanted protocol, but didn't get that
    */
   protected abstract SecurityViolationType getProtocolExpectedSecurityViolationType();

   protected abstract L copyLogin(TractionRequest req, L login);

   /**
    * @param req
    * @return we use basic if basic is okay with this client header (does *not* consider mode)
    */
   protected final boolean useBasic(TractionRequest req) {
      // A local WebDAV request uses Basic even when basicOkay is false, for example when Basic is
      // disabled in the options.
      return basicOkay(req) ||  isLocalWebDAV(req);
   }

   /**
    * @param req
    * @return true if Basic is enabled and the request is secure or insecure Basic is allowed
    */
   protected final boolean basicOkay(TractionRequest req) {
      AuthenticationMethodOptions options = getAuthenticationMethodOptions();
      // Basic over plain HTTP needs both enableBasic and insecureBasic; over a secure request
      // enableBasic alone is enough.
      if (   options.getEnableBasic()
          && (req.isSecure() || options.getInsecureBasic())) {
         return true;
      }
      return false;
   }

   /**
    * @return provides filter options for authentication mode, etc.
    */
   protected abstract AuthenticationMethodOptions getAuthenticationMethodOptions();

   private final L createLoginFromBasic(TractionRequest req) {
      Debug.auth.println(getClass().getSimpleName(), ": Using Basic Authorization");
      // skip the "Basic " prefix of the header value
      String tractionUserId = Base64Util.getDecodedString(req.getHeader("Authorization").substring(6), Debug.auth);
      return createLoginFromBasic(req, tractionUserId);
   }
}
