/*
 * Authenticates requests by their Authorization header; the mode chosen from it decides whether to
 * reuse a session login, run a Kerberos SPNEGO exchange, accept Basic credentials, or reject the
 * request. For Negotiate, the base64 token is decoded, and NTLM blobs and anything other than an
 * init token naming a Kerberos mechanism are refused. An accepted mechanism token is processed
 * under the server's login subject before KerberosLogin resolves the user. Most failures become a
 * WelcomeException, which getKerberosLogin turns into a Welcome error, and promptLogin answers
 * that with a 401 Negotiate challenge. init must run first, since it sets the config, directory
 * type and cache time the other methods read.
 */
package com.bralatix.admin.kerberos;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.admin.WelcomeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Base64Util;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.kerberos.CommonOids;
import com.tractionsoftware.kerberos.KerberosDetails;
import com.tractionsoftware.kerberos.NegTokenInit;
import com.tractionsoftware.kerberos.NegTokenTarg;
import com.tractionsoftware.kerberos.SPNEGO;
import com.tractionsoftware.kerberos.SessionSetupPrivilegedAction;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.Subject;

import org.ietf.jgss.Oid;

import tsi.sdk.admin.principal.ActiveDirectoryType;

/**
 * This is an Authenticator for Active Directory that sends a WWW-Authenticate: Negotiate response
 * and accepts Kerberos SPNEGO tokens in reply.
 *
 */
public class KerberosLoginManager extends AbstractLoginManager
{
  /**
   * The eight-byte ASCII signature, including the trailing NUL, that begins an NTLMSSP message;
   * isNTLMSSPBlob compares incoming tokens against it.
   */
  private static final byte[] NTLM_SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

  /**
   * Classification of a request by its Authorization header; getLogin and keepLogin both switch
   * over every constant.
   */
  public static enum AuthorizationMode
  {
    NONE,
    NONE_ALLOW_SKIP,
    KERBEROS,
    BASIC,
    KERBEROS_EXPECTED,
    BASIC_OR_KERBEROS_EXPECTED;

    /**
     * Checks run in order: a missing header gives NONE or NONE_ALLOW_SKIP depending on config, and
     * a "Negotiate " prefix gives KERBEROS even when Basic is enabled. A "Basic" prefix gives
     * BASIC only if Basic is permitted. Any other header gives KERBEROS_EXPECTED, or
     * BASIC_OR_KERBEROS_EXPECTED when Basic is permitted.
     */
    public static final AuthorizationMode get(KerberosConfig kerb, TractionRequest req)
    {
      String authHeaderValue = req.getHeader("Authorization");
      if(authHeaderValue == null)
        return kerb.allowSkipNewLoginWhenAuthorizationHeaderMissing() ? NONE_ALLOW_SKIP : NONE;
      if(authHeaderValue.startsWith("Negotiate "))
        return KERBEROS;
      boolean useBasic = doBasic(kerb, req);
      if(useBasic && authHeaderValue.startsWith("Basic"))
        return BASIC;
      return useBasic ? BASIC_OR_KERBEROS_EXPECTED : KERBEROS_EXPECTED;
    }

    /**
     * True when basicOkay holds or the request counts as local WebDAV, so local WebDAV requests
     * may use Basic even when the config disables it.
     */
    private static final boolean doBasic(KerberosConfig kerb, TractionRequest req)
    {
      if(!basicOkay(kerb, req) && !isLocalWebDAV(req)) return false;
      return true;
    }

    /**
     * Basic must be enabled, and a non-secure request also needs the insecure-Basic setting. For
     * example, with Basic enabled and insecure-Basic off, a plain HTTP request gives false.
     */
    private static final boolean basicOkay(KerberosConfig kerb, TractionRequest req)
    {
      if(!kerb.getEnableBasic()) return false;
      if(!req.isSecure() && !kerb.getInsecureBasic()) return false;
      return true;
    }
  }

  /**
   * Logs to the extidentity channel when it is enabled and to auth otherwise, so each warning goes
   * to exactly one channel.
   */
  protected static final void logKerberosLoginError(Exception e, String message)
  {
    if(Debug.extidentity.enabled())
    {
      Debug.logWarning(Debug.extidentity, e, message);
    }
    else
    {
      Debug.logWarning(Debug.auth, e, message);
    }
  }

  /**
   * Returns true only when at least eight bytes remain from offset and all of them match the
   * signature. The loop stops at the first mismatch, leaving idx below the signature length.
   */
  protected static final boolean isNTLMSSPBlob(byte[] data, int offset)
  {
    if(data.length - offset < NTLM_SIGNATURE.length) return false;
    int idx = 0;
    for(; idx < NTLM_SIGNATURE.length && data[offset+idx] == NTLM_SIGNATURE[idx]; idx++) {/*empty*/}
    if(idx == NTLM_SIGNATURE.length)
    {
      return true;
    }
    return false;
  }

  public static final String CACHE_TIME = "authenticator_cache_time";

  /**
   * Set in init and read by the request-handling methods, so init must run before any of them.
   */
  protected ActiveDirectoryType adType;
  protected KerberosConfig kerb;
  /**
   * Loaded from the directory configuration under CACHE_TIME, falling back to the authenticator
   * default; getLoginFromSession uses it to decide whether a session login can be reused.
   */
  protected long cacheTime;

  @Override
  public void init(UserDirectory directory, GetProperty settings)
  {
    super.init(directory, settings);
    kerb = KerberosConfig.get(directory);
    adType = kerb.getPrincipalType(directory);
    cacheTime = SimpleProperties.loadLong(directory.getConfiguration(), CACHE_TIME, AbstractAuthenticator.DEFAULT_AUTH_CACHE_TIME_MS);
  }

  /**
   * Wraps the user name and password in a SimpleLogin and converts it to a KerberosLogin with the
   * login cookie duration.
   */
  @Override
  public Login<?> createLogin(TractionRequest req, String user, char[] password, ClientCertificate certificate)
  {
    return KerberosLogin.getLogin(kerb, req, new SimpleLogin(user, password, certificate), getLoginCookieDuration());
  }

  @Override
  public boolean keepLogin(final TractionRequest req, TractionResponse res, User user)
  {
    // A KERBEROS request returns false so the session login is discarded before getLogin performs
    // a fresh authentication; every other mode keeps the session login.
    switch(AuthorizationMode.get(kerb, req))
    {
      case KERBEROS:
        return false; // clear any login from the session for kerberos login request
      case NONE:
      case NONE_ALLOW_SKIP:
      case BASIC:
      case KERBEROS_EXPECTED:
      case BASIC_OR_KERBEROS_EXPECTED:
        return true;
    }

    // Needed because the compiler does not treat a switch statement over an enum as exhaustive, so
    // without it the method would lack a return.
    throw new AssertionError("unknown authorizationMode");
  }

  @Override
  public Login<?> getLogin(TractionRequest req, TractionResponse res)
      throws UserDirectoryException
  {
    Login<?> ret;
    // Only NONE_ALLOW_SKIP reuses a session login, and only while cacheTime allows it. NONE always
    // yields null and therefore the Welcome error below.
    switch(AuthorizationMode.get(kerb, req))
    {
      case NONE_ALLOW_SKIP:
        // existing login is okay if it hasn't expired
        ret = KerberosLogin.getLoginFromSession(req, kerb, cacheTime);
        break;
      case KERBEROS:
        // new login: throw away existing login and attempt to perform a fresh authentication
        ret = getKerberosLogin(req, res);
        break;
      case BASIC:
        Debug.auth.println("KerberosLoginManager.getLogin: Using Basic Authorization");
        // username:password
        String tractionid = Base64Util.getDecodedString(req.getHeader("Authorization").substring(6), Debug.auth);
        ret = KerberosLogin.getLogin(kerb, req, new SimpleLogin(tractionid, req.getClientCertificate()), getLoginCookieDuration());
        break;
      case KERBEROS_EXPECTED:
        Debug.auth.println("KerberosLoginManager.getLogin: Not Kerberos (Negotiate)");
        throw new UserDirectoryException(null, this, SecurityViolationType.AuthorizationHeaderRequiresNegotiate.getMessage());
      case BASIC_OR_KERBEROS_EXPECTED:
        Debug.auth.println("KerberosLoginManager.getLogin: Not Kerberos (Negotiate) or Basic");
        throw new UserDirectoryException(null, this, SecurityViolationType.AuthorizationHeaderRequiresBasicOrNegotiate.getMessage());
      case NONE:
      default:
        ret = null;
        break;
    }
    Debug.auth.println("KerberosLoginManager.getLogin: returning ", ret);
    if(ret == null)
    {
      // let the user recover from the sudden absence of 'login' by asking them for it like they might expect.
      throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
    }
    return ret;
  }

  @Override
  public void promptLogin(TractionRequest req, TractionResponse res, Login<?> login,
                          FormattedMessage loginMessage, String afterLoginURL)
      throws UserDirectoryException, IOException
  {
    if(loginMessage != null && !SecurityViolationType.Welcome.getMessage().equals(loginMessage))
    {
      throw new MessageException(loginMessage.toString()); // no login form to offer, so report the message instead
    }

    Debug.auth.println("KerberosLoginManager.promptLogin: 401 UNAUTHORIZED");
    // A null or Welcome message gets a 401 response with a bare Negotiate challenge, asking the
    // client to begin the SPNEGO exchange.
    res.setStatus(401);
    res.setHeader("WWW-Authenticate", "Negotiate");
  }

  @Override
  public void setLogin(TractionRequest req, TractionResponse res,
                       Login<?> login, long duration)
      throws UserDirectoryException, IOException
  {
    // Always throws, because this manager never stores logins itself.
    throw new UnsupportedOperationException("Configuration error: KerberosLoginManager requires SessionLoginManager.");
  }

  @Override
  public void removeLogin(TractionRequest req, TractionResponse res)
      throws UserDirectoryException, IOException
  {
    // Only the old logout behaviour throws; otherwise nothing is removed here.
    if(useOldRedirectToLoginFormOnLogout())
    {
      throw new UserDirectoryException(null, this, SecurityViolationType.SecureLogoutConfirmationAndWarning.getMessage());
    }
  }

  protected final KerberosLogin getKerberosLogin(TractionRequest req, TractionResponse res)
    throws UserDirectoryException
  {
    try
    {
      // Passing true means a missing header raises ConfigurationException rather than
      // WelcomeException. getLogin calls this only after seeing a Negotiate header.
      return getKerberosLoginImpl(req, res, true);
    }
    catch(final IOException e)
    {
      logKerberosLoginError(e, "There was an unexpected communication problem attempting to perform a Kerberos authentication");
      throw new UserDirectoryException(null, this,
          SecurityViolationType.DirectoryServerError.getMessage(new String[]{i18n.core("ldap_failure_type_communication_failure_message")}), e);
    }
    catch(final WelcomeException e)
    {
      // While the response is uncommitted, the failure becomes a Welcome error so a challenge can
      // still be sent. Once it is committed, ViewCompleteException ends handling instead.
      if(!res.isCommitted())
      {
        throw new UserDirectoryException(null, this, SecurityViolationType.Welcome.getMessage());
      }
      throw new ViewCompleteException();
    }
  }

  protected KerberosLogin getKerberosLoginImpl(TractionRequest req, TractionResponse res, boolean assumeAuthHeader) throws IOException
  {
    final String authHeaderValue = req.getHeader("Authorization");
    if(authHeaderValue == null)
    {
      if(assumeAuthHeader)
      {
        // the caller expected an Authorization header to be present
        throw new ConfigurationException("No Authorization header to examine.");
      }
      else
      {
        throw new WelcomeException();
      }
    }
    if(authHeaderValue.length() <= 10) return null; // treat short auth header as missing
    byte[] spnego;
    try
    {
      // "Negotiate " is ten characters long, so substring(10) leaves only the base64 token;
      // malformed base64 surfaces as MessageException.
      spnego = Base64.getDecoder().decode(authHeaderValue.substring(10).getBytes());
    }
    catch(final IllegalArgumentException e)
    {
      throw new MessageException("Invalid SPNEGO token.");
    }

    // An NTLMSSP blob is not SPNEGO, so it is rejected with WelcomeException before any SPNEGO
    // parsing.
    if(isNTLMSSPBlob(spnego, 0))
    {
      Debug.auth.println("KerberosLoginManager: client sent an NTLMSSP security blob");
      throw new WelcomeException();
    }

    // Only type 0, an init token, is handled; every other type is logged and rejected.
    int tokType = SPNEGO.checkTokenType(spnego, 0, spnego.length);
    switch(tokType)
    {
      case 0: // NegTokenInit
        return getKerberosLoginFromSPNEGOInitToken(req, res, spnego);
      default:
        Debug.logWarning("Unknown SPNEGO token type" + tokType);
        throw new WelcomeException();
    }
  }

  private final KerberosLogin getKerberosLoginFromSPNEGOInitToken(TractionRequest req, TractionResponse res, byte[] spnego)
  {
    try
    {
      return getKerberosLoginFromSPNEGOInitTokenImpl(req, res, spnego);
    }
    catch(final WelcomeException | MessageException e)
    {
      throw e;
    }
    catch(final RuntimeException e)
    {
      Debug.logWarning(Debug.auth, e, "An unexpected error occurred while attempting to handle an SPNEGO message for Kerberos authentication");
      throw new WelcomeException();
    }
  }

  private final KerberosLogin getKerberosLoginFromSPNEGOInitTokenImpl(TractionRequest req, TractionResponse res, byte[] spnego)
  {
    final NegTokenInit negToken = new NegTokenInit();
    try
    {
      negToken.decode(spnego, 0, spnego.length);
    }
    catch(final IOException e)
    {
      Debug.logWarning(Debug.auth, e, "KerberosLoginManager: Invalid SPNEGO init token?");
      throw new WelcomeException();
    }

    // Only the first mechanism listed in the init token is checked, so a token that offers
    // Kerberos second is rejected.
    Oid oid = negToken.getOidAt(0);
    if(oid == null) // no mechanism specified in NegTokenInit
    {
      throw new WelcomeException();
    }
    final String oidStr = oid.toString();
    // 1.2.840.48018.1.2.2 (MS KRB5 - Microsoft Kerberos 5 - Pre RFC4121)
    // 1.2.840.113554.1.2.2 (Kerberos 5)
    if(!"1.2.840.48018.1.2.2".equals(oidStr) && !"1.2.840.113554.1.2.2".equals(oidStr))
    {
      Debug.auth.println("Unsupported SPNEGO mechanism ", oidStr);
      throw new WelcomeException();
    }

    // Every exception in this block is logged and replaced by a WelcomeException. That includes
    // the WelcomeException for a null result, the MessageException for a disallowed domain and the
    // ConfigurationException for a missing principal.
    try
    {
      final KerberosDetails krbDetails = doKerberosLogon(req, res, negToken);
      if(krbDetails == null)
      {
        Debug.auth.println("KerberosLoginManager: Failed SPNEGO authentication.");
        throw new WelcomeException();
      }

      final NegTokenTarg negTokenTarg = new NegTokenTarg(0, CommonOids.KERBEROS5, krbDetails.getResponseToken());
      return KerberosLogin.createInstance(getUserDirectory(), req, kerb, negToken, krbDetails, negTokenTarg);
    }
    catch(final Exception e)
    {
      Debug.logWarning(Debug.auth, e, "KerberosLoginManager: Failed SPNEGO authentication.");
      throw new WelcomeException();
    }
  }

  private final KerberosDetails doKerberosLogon(TractionRequest req, TractionResponse resp, NegTokenInit negToken)
  {
    final KerberosDetails krbDetails;
    // The external authentication timer covers only the privileged session-setup call and closes
    // before the null check.
    try(Resource runningTimer = startExtAuthenticationTimer())
    {
      final SessionSetupPrivilegedAction sessSetupAction = new SessionSetupPrivilegedAction(kerb.getServerPrincipalName(), negToken.getMechtoken());
      // Runs the session-setup action, built from the server principal name and the client's
      // mechanism token, as the subject of the server's login context.
      krbDetails = (KerberosDetails) Subject.callAs(kerb.getServerLoginContext().getSubject(), sessSetupAction);
    }

    if(krbDetails == null)
    {
      Debug.auth.println("No SPNEGO response, Kerberos logon failed");
      return null;
    }
    Debug.auth.println("KerberosLoginManager: logged on via Kerberos ", krbDetails);
    return krbDetails;
  }

  @Override
  protected final Timer getExtAuthenticationTimer()
  {
    return Meter.userExtAuthenticateKerberos.getTimer();
  }

  /**
   * Duration given to logins from createLogin and from the Basic path; it is protected so
   * subclasses can supply another value.
   */
  protected long getLoginCookieDuration()
  {
    return getDefaultLoginDuration();
  }

}
