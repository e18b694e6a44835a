/*
 * Authenticates HTTP requests by running the NTLM challenge/response against the domain controller
 * named in NtlmConfig and turning the result into NtlmLogin objects. createPrototolSpecificLogin
 * drives getNtlmLoginImpl. That method fetches a challenge from the domain controller, lets
 * NtlmSsp exchange headers with the client, and checks the client's answer with SmbSession.logon.
 * It then resolves the user through NtlmLogin.createInstance. Its failures are mapped to
 * UserDirectoryException or ViewCompleteException. Basic and user-name logins go through
 * NtlmLogin.getLogin instead. The configuration, AD type and cache time are read once in the
 * constructor and shared by every request.
 */
package com.bralatix.admin.ntlm;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.AuthenticationMethodOptions;
import com.bralatix.sdk.admin.AuthorizationMode;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.RevalidatingLoginManager;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.admin.WelcomeException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;

import javax.servlet.ServletException;

import jcifs.smb1.http.NtlmSsp;
import jcifs.smb1.smb1.NtlmPasswordAuthentication;
import jcifs.smb1.smb1.SmbException;
import jcifs.smb1.smb1.SmbSession;

import tsi.sdk.admin.principal.ActiveDirectoryType;

/**
 * Login manager that authenticates users with the NTLM protocol against the configured domain controller,
 * optionally also accepting Basic authentication.
 */
public class NtlmLoginManager extends RevalidatingLoginManager<NtlmLogin> {
  /**
   * Serves as the WWW-Authenticate challenge, the protocol name, and the prefix that identifies an
   * NTLM Authorization header.
   */
  public static final String WWW_AUTHENTICATE_HEADER_VALUE_NTLM = "NTLM";
  /**
   * Configuration key for the revalidation cache time;
   * AbstractAuthenticator.DEFAULT_AUTH_CACHE_TIME_MS is used when it is absent.
   */
  public static final String CACHE_TIME = "authenticator_cache_time";

  /**
   * {@link AuthorizationMode.Parameters} providing the NTLM specific details about HTTP requests.
   */
  private final class NtlmAuthorizationModeParameters extends AuthorizationMode.DefaultParameters {
    public NtlmAuthorizationModeParameters(final TractionRequest req) {
      super(req);
    }

    @Override
    public final boolean allowSkipProtocol() {
      return ntlm.allowSkipNewLoginWhenAuthorizationHeaderMissing();
    }

    @Override
    public final boolean hasProtocolSpecificHeader(final String authHeaderValue) {
      // The trailing space is required: "NTLM TlRMTVNT..." matches, while a bare "NTLM" or
      // lowercase "ntlm ..." does not.
      if (authHeaderValue.startsWith(NtlmLoginManager.WWW_AUTHENTICATE_HEADER_VALUE_NTLM + ' '))
        return true;
      else
        return false;
    }

    @Override
    public final boolean useBasic() {
      // Basic is offered when the manager allows it for this request or the request is local
      // WebDAV.
      return NtlmLoginManager.this.basicOkay(req) || isLocalWebDAV(req);
    }
  }

  protected final static void logNtlmLoginError(Exception e, String message) {
    // Warnings go to the external-identity channel when it is enabled, otherwise to the auth
    // channel.
    if (Debug.extidentity.enabled()) {
      Debug.logWarning(Debug.extidentity, e, message);
    } else {
      Debug.logWarning(Debug.auth, e, message);
    }
  }

  protected final ActiveDirectoryType adType;
  protected final NtlmConfig ntlm;
  protected final long cacheTime;

  /**
   * The assignment order matters, because adType is taken from the config loaded just before it.
   */
  public NtlmLoginManager(UserDirectory directory, String name) {
    super(directory, name);
    this.ntlm = NtlmConfig.getInstance(directory);
    this.adType = ntlm.getPrincipalType();
    this.cacheTime = SimpleProperties.loadLong(directory.getConfiguration(), CACHE_TIME, AbstractAuthenticator.DEFAULT_AUTH_CACHE_TIME_MS);
  }

  @Override
  public Login<?> createLogin(TractionRequest req, String user, char[] password, ClientCertificate certificate) {
    // The password is handed over so that getLogin builds the NTLM credentials with it.
    return NtlmLogin.getLogin(ntlm, adType, req, new SimpleLogin(user, password, certificate));
  }

  /**
   * Throws a {@link MessageException} carrying <em>loginMessage</em> if it is anything but the standard welcome
   * message. Otherwise sends a 401 status with a "WWW-Authenticate" header asking for NTLM, plus a Basic one
   * when Basic authentication is allowed for the request.
   */
  @Override
  public void promptLogin(TractionRequest req, TractionResponse res, Login<?> login, FormattedMessage loginMessage, String afterLoginURL) throws UserDirectoryException, IOException {
    final FormattedMessage standardWelcomeMsg = SecurityViolationType.Welcome.getMessage();
    // A null message or the standard welcome falls through to the 401 challenge. Any other message
    // is shown as an error instead.
    if(loginMessage != null && !standardWelcomeMsg.equals(loginMessage))
      throw new MessageException(loginMessage.toString());

    Debug.auth.println(this.getClass().getSimpleName(), ".promptLogin: 401 UNAUTHORIZED");
    res.setStatus(TractionResponse.SC_UNAUTHORIZED);
    // setHeader replaces any existing value and addHeader then appends, so NTLM is offered first
    // and Basic second.
    res.setHeader("WWW-Authenticate", WWW_AUTHENTICATE_HEADER_VALUE_NTLM);

    if(getAuthorizationModeParameters(req).useBasic()) {
      res.addHeader("WWW-Authenticate", "Basic realm=\"Traction\"");
    }
  }

  /**
   * Not supported; always throws {@link UnsupportedOperationException}.
   */
  @Override
  public void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration) throws UserDirectoryException, IOException {
    throw new UnsupportedOperationException("Configuration error: NtlmLoginManager requires SessionLoginManager.");
  }

  @Override
  public final boolean getSupportsManualSignInAndOut() {
    return false;
  }

  @Override
  public boolean requiresKeepAlive() {
    // The NTLM handshake spans several requests that must reuse one connection.
    return true;
  }

  protected NtlmLogin getNtlmLoginImpl(final TractionRequest req, final TractionResponse res) throws IOException, ServletException {
    final NtlmPasswordAuthentication ntlmAuth;
    // The timer resource closes even when an exception escapes. It covers the challenge, the
    // exchange and the logon, but not the directory lookup.
    try(Resource runningTimer = startExtAuthenticationTimer()) {
      // The INIT protocol message NTLMSSP_NEGOTIATE, generated by the client is required by the server, which then
      // responds with an NTLMSSP_CHALLENGE.
      final var domainController = ntlm.getDomainController();
      // A fresh challenge is fetched on every call, so the logon is checked against the same
      // controller that issued it.
      final byte[] challenge = SmbSession.getChallenge(domainController);
      // Returns null while no final client credentials are available. It may already have written
      // a response, which createPrototolSpecificLogin inspects through isCommitted.
      ntlmAuth = NtlmSsp.authenticate(req, res, challenge);
      // The NTLMSSP_AUTH response of the client is checked against the domain controller that issued the challenge.
      if(ntlmAuth != null)
        SmbSession.logon(domainController, ntlmAuth);
    }

    // If no NTLM credentials could be acquired throw a welcome exception to indicate so.
    if(ntlmAuth == null) {
      Debug.auth.println(this.getClass().getSimpleName(), ".getLogin: next >");
      throw new WelcomeException();
    }

    // No principal is passed, so the user is always resolved through the directory unless it is
    // the visitor.
    final NtlmLogin login = NtlmLogin.createInstance(ntlm, req.getClientCertificate(), ntlmAuth, null, getLoginDuration());
    Debug.auth.println(this.getClass().getSimpleName(), ".getLogin: ntlm=", ntlmAuth, " ret=", login);
    return login;
  }

  @Override
  protected Timer getExtAuthenticationTimer() {
    return Meter.userAuthenticateExtNtlm1.getTimer();
  }

  @Override
  public final String getProtocolName() {
    return WWW_AUTHENTICATE_HEADER_VALUE_NTLM;
  }

  @Override
  public final Class<NtlmLogin> getLoginType() {
    return NtlmLogin.class;
  }

  @Override
  protected AuthorizationMode.Parameters getAuthorizationModeParameters(TractionRequest req) {
    return new NtlmAuthorizationModeParameters(req);
  }

  @Override
  protected final NtlmLogin createPrototolSpecificLogin(TractionRequest req, TractionResponse res) throws UserDirectoryException {
    // SmbException is caught first so that it reports an authentication failure, while other IO
    // and servlet errors report a communication failure.
    try {
      return getNtlmLoginImpl(req, res);
    } catch(final SmbException e) {
      logNtlmLoginError(e, "There was an unexpected communication problem attempting to perform an NTLM authentication");
      throw new UserDirectoryException(null, this, SecurityViolationType.DirectoryServerError.getMessage(new String[]{i18n.core("ldap_failure_type_authentication_failure_message")}), e);
    } catch(IOException | ServletException e) {
      logNtlmLoginError(e, "There was an unexpected communication problem attempting to perform an NTLM authentication");
      throw new UserDirectoryException(null, this, SecurityViolationType.DirectoryServerError.getMessage(new String[]{i18n.core("ldap_failure_type_communication_failure_message")}), e);
    } catch(WelcomeException e) {
      if(!res.isCommitted()) {
        // Nothing was sent to the client yet, so report the welcome prompt.
        throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
      } else {
        // The response was already committed in NtlmSsp.authenticate().
        throw new ViewCompleteException();
      }
    }
  }

  @Override
  protected NtlmLogin createLoginFromBasic(TractionRequest req, String tractionUserId) {
    // No password is available, so the credentials carry an empty password and only the user name
    // drives resolution.
    return NtlmLogin.getLogin(ntlm, adType, req, new SimpleLogin(tractionUserId, req.getClientCertificate()));
  }

  @Override
  protected NtlmLogin createRevalidatedLogin(TractionRequest req, NtlmLogin loginFromSession) {
    // The configured cache time is passed on to the login's own revalidation.
    return loginFromSession.getRevalidatedLogin(req, cacheTime);
  }

  @Override
  protected SecurityViolationType getBasicOrProtocolExpectedSecurityViolationType() {
    return SecurityViolationType.AuthorizationHeaderRequiresBasicOrNtlm;
  }

  @Override
  protected SecurityViolationType getProtocolExpectedSecurityViolationType() {
    return SecurityViolationType.AuthorizationHeaderRequiresNtlm;
  }

  @Override
  protected final NtlmLogin copyLogin(TractionRequest req, NtlmLogin loginFromSession) {
    // The copy drops the session login's NTLM credential.
    return loginFromSession.createCopyForRevalidation(req);
  }

  @Override
  protected AuthenticationMethodOptions getAuthenticationMethodOptions() {
    // The NTLM configuration also serves as the authentication method options.
    return ntlm;
  }

  /**
   * Get the login duration used for new NTLM logins of this authenticator.
   *
   * @return Login duration for this authenticator.
   */
  protected long getLoginDuration() {
    // Uses the manager's default duration unless a subclass overrides this method.
    return getDefaultLoginDuration();
  }
}
