package com.bralatix.admin.kerberos;

import com.bralatix.sdk.ConfigurationException;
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
 * Login manager that authenticates requests via SPNEGO / Kerberos
 * (the HTTP "Negotiate" authorization scheme).
 */
public class KerberosLoginManager extends RevalidatingLoginManager<KerberosLogin> {

    /*
     * Bytes for string "NTLMSSP\0"
     */
    private static final byte[] NTLM_SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);

    /**
     * Log an error encountered while attempting Kerberos logon. This will be written to
     * the extident log, if enabled; else it will be written to the auth log.
     *
     * @param e the Exception
     * @param message message to log
     */
    protected static final void logKerberosLoginError(Exception e, String message) {
        // Only one log receives the warning, never both.
        if (Debug.extidentity.enabled()) {
            Debug.logWarning(Debug.extidentity, e, message);
        }
        else {
            Debug.logWarning(Debug.auth, e, message);
        }
    }

    /**
     * Determine whether the specified data is prefixed with an NTLMSSP signature
     *
     * @param data data
     * @param offset offset into data
     * @return true if the data is prefixed with an NTLMSSP signature; else false
     */
    protected static final boolean isNTLMSSPBlob(byte[] data, int offset) {
        // Checking the remaining length first keeps the loop below within the array: an offset too
        // close to the end returns false, never an index error.
        if (((data.length - offset) >= NTLM_SIGNATURE.length)) {
            int idx=0;
            for (; idx < NTLM_SIGNATURE.length; idx++) {
                if (data[offset + idx] != NTLM_SIGNATURE[idx]) {
                    break;
                }
            }
            // idx reaches the signature length only when all 8 bytes matched; an early break
            // leaves it smaller.
            if (idx == NTLM_SIGNATURE.length) {
                return true;
            }
        }
        return false;
    }

    private final class KerberosAuthorizationModeParameters extends AuthorizationMode.DefaultParameters {

        private KerberosAuthorizationModeParameters(TractionRequest req) {
            super(req);
        }

        @Override
        public final boolean allowSkipProtocol() {
            // Kerberos authentication never lets the protocol step be skipped.
            return false;
        }

        @Override
        public final boolean hasProtocolSpecificHeader(String authHeaderValue) {
            // The match is case-sensitive and needs the trailing space, so "negotiate x" or a bare
            // "Negotiate" is not treated as a protocol header.
            if (authHeaderValue.startsWith("Negotiate ")) {
                return true;
            }
            return false;
        }

        @Override
        public final boolean useBasic() {
            return KerberosLoginManager.this.useBasic(req);
        }
    }

    /**
     * Configuration property name for the cache time of Kerberos logins.
     */
    public static final String CACHE_TIME = "authenticator_cache_time";

    /**
     * Cached active directory type info from the User Directory's config.
     */
    protected final ActiveDirectoryType adType;

    /**
     * Kerberos cached settings.
     */
    protected final KerberosConfig kerb;

    /**
     * The cache check time.
     */
    protected final long cacheTime;

    /**
     * Create a Kerberos login manager for the given user directory.
     *
     * @param dir dir
     * @param name name
     */
    public KerberosLoginManager(UserDirectory dir, String name) {
        super(dir, name);

        // kerb must be set before adType, which is read from it.
        this.kerb = KerberosConfig.getInstance(dir);
        this.adType = kerb.getPrincipalType();
        // When the directory configuration lacks authenticator_cache_time, the shared
        // authenticator default in milliseconds is used; this value is later handed to revalidated
        // logins.
        this.cacheTime = SimpleProperties.loadLong(dir.getConfiguration(), CACHE_TIME,
                AbstractAuthenticator.DEFAULT_AUTH_CACHE_TIME_MS);
    }

    /**
     * Create a new kerberos login.
     *
     * @param req req
     * @param user user
     * @param password password
     * @param clientCert client certificate
     */
    @Override
    public Login<?> createLogin(TractionRequest req, String user, char[] password,
            ClientCertificate clientCert) {

        return KerberosLogin.getLogin(kerb, req, new SimpleLogin(user, password, clientCert),
                getLoginCookieDuration());
    }

    /**
     * Responds with 401 + Negotiate, unless the login message is a failure message other
     * than the welcome message, in which case a {@link MessageException} is thrown.
     *
     * @param req request
     * @param res the response
     * @param login the login prompting for auth info: may be null
     * @param loginMessage the login message: may be null.
     */
    @Override
    public void promptLogin(TractionRequest req, TractionResponse res, Login<?> login,
            FormattedMessage loginMessage, String afterLoginURL)
            throws UserDirectoryException, IOException {

        // Only a null message or the welcome message leads to a 401 challenge; any other failure
        // message is raised as a MessageException, so no Negotiate header is sent.
        if (loginMessage != null
                && !SecurityViolationType.Welcome.getMessage().equals(loginMessage)) {
            throw new MessageException(loginMessage.toString());
        }

        Debug.auth.println("KerberosLoginManager.promptLogin: 401 UNAUTHORIZED");
        res.setStatus(TractionResponse.SC_UNAUTHORIZED);
        // A bare "Negotiate" with no token asks the browser to start SPNEGO and retry with an
        // Authorization header.
        res.setHeader("WWW-Authenticate", "Negotiate");
    }

    /**
     * Not implemented; not used by the Kerberos manager.
     */
    @Override
    public void setLogin(TractionRequest req, TractionResponse res, Login<?> login,
            long duration) throws UserDirectoryException, IOException {

        // Always throws: this manager can't persist a login itself and must be used together with
        // a SessionLoginManager.
        throw new UnsupportedOperationException(
                "Configuration error: KerberosLoginManager requires SessionLoginManager.");
    }

    /**
     * Get the Kerberos login from the request.
     *
     * @param req request
     * @param res response
     * @return the login, if one could be obtained, or null if the Authorization header
     *         was too short to carry a token
     */
    protected final KerberosLogin getKerberosLogin(TractionRequest req, TractionResponse res)
            throws UserDirectoryException {
        try {

            // assumeAuthHeader is true, so a missing Authorization header raises a
            // ConfigurationException, which is not caught here.
            return getKerberosLoginImpl(req, res, true);
        } catch (IOException e) {
            logKerberosLoginError(e, "There was an unexpected communication problem"
                    + " attempting to perform a Kerberos authentication");

            throw new UserDirectoryException(null, this,
                    SecurityViolationType.DirectoryServerError.getMessage(new String[]{i18n
                            .core("ldap_failure_type_communication_failure_message")}), e);
        } catch (WelcomeException e) {
            // After a response has been committed a new welcome prompt can't be written, so the
            // view is ended instead.
            if (!res.isCommitted()) {
                throw new UserDirectoryException(null, this,
                        SecurityViolationType.Welcome.getMessage());
            } else {
                throw new ViewCompleteException();
            }
        }
    }

    /**
     * Process the request's Authorization header, returning a login.
     *
     * @param forRequest for request
     * @param forResponse for response
     * @param assumeAuthHeader if there is no Authorization header, can we
     *                         assume that we're obligated to process one?
     * @return a valid KerberosLogin upon successful processing; null if the
     *         header is too short to carry a token
     * @throws ConfigurationException if there is no Authorization header and
     *         {@code assumeAuthHeader} is set
     * @throws WelcomeException if there is no Authorization header otherwise, or
     *         the token can't be used for authentication
     * @throws MessageException if the token isn't valid base64
     * @throws IOException on I/O error
     */
    protected KerberosLogin getKerberosLoginImpl(TractionRequest forRequest,
            TractionResponse forResponse, boolean assumeAuthHeader) throws IOException {

        String authHeaderValue = forRequest.getHeader("Authorization");
        if (authHeaderValue == null) {
            if (assumeAuthHeader) {
                throw new ConfigurationException("No Authorization header to examine.");
            }
            throw new WelcomeException();
        }

        // Headers of 10 characters or fewer, such as a bare "Negotiate " prefix, carry no token;
        // null is returned rather than an exception, so the caller receives no login. The prefix
        // itself is never checked here.
        if (authHeaderValue.length() <= 10) {
            return null;
        }

        // 10 == strlen("Negotiate ")
        byte[] spnego = null;
        try {
        	// The first 10 characters are skipped as "Negotiate "; a header using another scheme
        	// with more than 10 characters would be decoded from its 11th character onward.
        	spnego = Base64.getDecoder().decode(authHeaderValue.substring(10).getBytes());
        } catch (IllegalArgumentException e) {
            // Base64 decoding throws IllegalArgumentException on malformed input; it is turned
            // into a MessageException, which passes through getKerberosLoginFromSPNEGOInitToken
            // unchanged rather than becoming a WelcomeException.
            throw new MessageException("Invalid SPNEGO token.");
        }

        // A client that falls back to NTLM sends a raw NTLMSSP blob instead of a SPNEGO token;
        // this path answers with a WelcomeException so the client is prompted to negotiate again.
        if (isNTLMSSPBlob(spnego, 0)) {
            Debug.auth.println("KerberosLoginManager: client sent an NTLMSSP security blob");
            throw new WelcomeException();
        }
        int tokType = SPNEGO.checkTokenType(spnego, 0, spnego.length);
        switch (tokType) {
            // Only type 0, the NegTokenInit token, is handled; every other value from
            // checkTokenType is treated as unusable and ends in a WelcomeException.
            case 0: // NegTokenInit
                return getKerberosLoginFromSPNEGOInitToken(forRequest, forResponse, spnego);
            default:
                Debug.logWarning("Unknown SPNEGO token type" + tokType);
                throw new WelcomeException();
        }
    }

    /**
     * Process an SPNEGO NegTokenInit token and log a Kerberos client on to the server.
     *
     * @param req request
     * @param res response
     * @param spnego the decoded SPNEGO token
     * @return the login created from the init token
     */
    private final KerberosLogin getKerberosLoginFromSPNEGOInitToken(TractionRequest req,
            TractionResponse res, byte[] spnego) {
        // Any unexpected runtime failure while parsing or logging on becomes a WelcomeException,
        // so the client is prompted again instead of seeing an error; WelcomeException and
        // MessageException are rethrown unchanged.
        try {
            return getKerberosLoginFromSPNEGOInitTokenImpl(req, res, spnego);
        } catch (WelcomeException | MessageException e) {
            // pass this on through
            throw e;
        } catch (RuntimeException e) {
            Debug.logWarning(Debug.auth, e, "An unexpected error occurred while"
                    + " attempting to handle an SPNEGO message for Kerberos authentication");
            throw new WelcomeException();
        }
    }

    /**
     * Process an SPNEGO NegTokenInit token and log a Kerberos client on to the server.
     *
     * @param req request
     * @param res response
     * @param spnego the decoded SPNEGO token
     * @return a KerberosLogin created from the init token.
     */
    private final KerberosLogin getKerberosLoginFromSPNEGOInitTokenImpl(TractionRequest req,
            TractionResponse res, byte[] spnego) {

        NegTokenInit negToken = new NegTokenInit();
        try {
            negToken.decode(spnego, 0, spnego.length);
        } catch (IOException e) {
            Debug.logWarning(Debug.auth, e, "KerberosLoginManager: Invalid SPNEGO init token?");
            throw new WelcomeException();
        }

        /*
         * Validate the mech type at index 0
         */
        Oid oid = negToken.getOidAt(0);
        if (oid == null) {
            throw new WelcomeException();
        }
        String oidStr = oid.toString();
        // Both accepted OIDs are compared as dotted strings; any other mechanism gets the welcome
        // prompt.
        if (!"1.2.840.48018.1.2.2".equals(oidStr) && !"1.2.840.113554.1.2.2".equals(oidStr)) {
            Debug.auth.println("Unsupported SPNEGO mechanism ", oidStr);
            throw new WelcomeException();
        }

        // This catch also captures the WelcomeException thrown for a null result, so that case is
        // logged twice and rethrown as a fresh WelcomeException.
        try {
        	KerberosDetails krbDetails = doKerberosLogon(req, res, negToken);
        	if (krbDetails == null) {
        		Debug.auth.println("KerberosLoginManager: Failed SPNEGO authentication.");
        		throw new WelcomeException();
        	} else {
        		// pass the Kerberos response token back to the client in a NegTokenTarg
        		final NegTokenTarg negTokenTarg =
        			new NegTokenTarg(0, CommonOids.KERBEROS5,
        					krbDetails.getResponseToken());
        		return KerberosLogin.createInstance(req, kerb, negToken, krbDetails, negTokenTarg,
        				getLoginCookieDuration(), krbDetails.getRemainingLifetimeSeconds());
        	}
        }
        catch (Exception e) {
            Debug.logWarning(Debug.auth, e, "KerberosLoginManager: Failed SPNEGO authentication.");
            throw new WelcomeException();
        }
    }

    /**
     * Accept the client's Kerberos mech token as the server principal.
     *
     * @param forRequest request
     * @param forResponse response
     * @param negToken the decoded NegTokenInit
     * @return the Kerberos details, or null if the logon failed
     */
    private final KerberosDetails doKerberosLogon(TractionRequest forRequest,
            TractionResponse forResponse, NegTokenInit negToken) {

        KerberosDetails krbDetails = null;
        // The try-with-resources closes the timer even when the privileged action throws, so only
        // the Kerberos exchange itself is measured.
        try (Resource runningTimer = startExtAuthenticationTimer()) {
            SessionSetupPrivilegedAction sessSetupAction =
                    new SessionSetupPrivilegedAction(kerb.getServerPrincipalName(),
                            negToken.getMechtoken());

            // The mech token is accepted while running as the server's logged-in Subject, whose
            // credentials are needed to decrypt the client's ticket.
            krbDetails = Subject.callAs(kerb.getServerLoginContext().getSubject(), sessSetupAction);
        }
        
        if (krbDetails == null) {
            Debug.auth.println("No SPNEGO response, Kerberos logon failed");
            return null;
        }
        Debug.auth.println("KerberosLoginManager: logged on via Kerberos ", krbDetails);
        return krbDetails;
    }

    @Override
    protected final Timer getExtAuthenticationTimer() {
        return Meter.userAuthenticateExtKerberos.getTimer();
    }

    @Override
    public final String getProtocolName() {
        return "Kerberos";
    }

    @Override
    protected final Class<KerberosLogin> getLoginType() {
        return KerberosLogin.class;
    }

    @Override
    protected final AuthorizationMode.Parameters getAuthorizationModeParameters(
            TractionRequest forRequest) {
        return new KerberosAuthorizationModeParameters(forRequest);
    }

    @Override
    protected final KerberosLogin createPrototolSpecificLogin(TractionRequest forRequest,
            TractionResponse forResponse) throws UserDirectoryException {

        try {
            return getKerberosLoginImpl(forRequest, forResponse, true);
        } catch (IOException e) {
            logKerberosLoginError(e, "There was an unexpected communication problem"
                    + " attempting to perform a Kerberos authentication");

            // Unlike getKerberosLogin, an I/O failure here becomes a ConfigurationException.
            throw new ConfigurationException(
                    i18n.core("ldap_failure_type_communication_failure_message"));
        } catch (WelcomeException e) {
            if (!forResponse.isCommitted()) {
                throw new UserDirectoryException(null, this,
                        SecurityViolationType.Welcome.getMessage());
            } else {
                throw new ViewCompleteException();
            }
        }
    }

    @Override
    protected KerberosLogin createLoginFromBasic(TractionRequest req, String tractionUserId) {
        // Use the default login duration.

        return KerberosLogin.getLogin(kerb, req,
                new SimpleLogin(tractionUserId, req.getClientCertificate()),
                getDefaultLoginDuration());
    }

    @Override
    protected KerberosLogin createRevalidatedLogin(TractionRequest req,
            KerberosLogin loginFromSession) {

        // cacheTime, read from the directory configuration, limits how long the session login is
        // reused before Kerberos is checked again.
        return loginFromSession.getRevalidatedLogin(req, this.cacheTime);
    }

    @Override
    protected SecurityViolationType getBasicOrProtocolExpectedSecurityViolationType() {
        return SecurityViolationType.AuthorizationHeaderRequiresBasicOrNegotiate;
    }

    @Override
    protected SecurityViolationType getProtocolExpectedSecurityViolationType() {
        return SecurityViolationType.AuthorizationHeaderRequiresNegotiate;
    }

    @Override
    protected KerberosLogin copyLogin(TractionRequest req, KerberosLogin loginFromSession) {
        return loginFromSession.createCopyForRevalidation(req);
    }

    @Override
    protected final AuthenticationMethodOptions getAuthenticationMethodOptions() {
        return this.kerb;
    }

    private final long getLoginCookieDuration() {
        // Kerberos logins currently use the same cookie duration as the default login duration.
        return getDefaultLoginDuration();
    }
}
