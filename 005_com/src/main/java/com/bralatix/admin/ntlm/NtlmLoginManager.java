/*
 * Authenticates web requests with an NTLM handshake against a domain controller, optionally
 * accepting HTTP Basic credentials instead. AuthorizationMode classifies each request from its
 * Authorization header and the configuration. getLogin then reuses a session login, runs the
 * handshake through getNtlmLogin, decodes Basic credentials into an NtlmLogin, or throws a
 * UserDirectoryException. promptLogin answers the welcome message with a 401 challenge. init must
 * run first, since it loads the configuration, Active Directory type and cache time the other
 * methods read; logins are not stored here.
 */
package com.bralatix.admin.ntlm;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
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

import java.io.IOException;

import javax.servlet.ServletException;

import jcifs.smb1.http.NtlmSsp;
import jcifs.smb1.smb1.NtlmPasswordAuthentication;
import jcifs.smb1.smb1.SmbException;
import jcifs.smb1.smb1.SmbSession;

import tsi.sdk.admin.principal.ActiveDirectoryType;

public class NtlmLoginManager extends AbstractLoginManager implements LoginManager {

	public enum AuthorizationMode {
		NONE,
		NONE_ALLOW_SKIP,
		NTLM,
		BASIC,
		NTLM_EXPECTED,
		BASIC_OR_NTLM_EXPECTED;

		/**
		 * Order matters: no header gives NONE or NONE_ALLOW_SKIP, and an NTLM header wins before
		 * Basic is considered. Any other header is BASIC only when Basic is allowed and it starts
		 * with Basic; otherwise the mode names the expected scheme. E.g. the header Negotiate xyz
		 * with Basic not allowed gives NTLM_EXPECTED.
		 */
		public static final AuthorizationMode get(NtlmConfig ntlm, TractionRequest req) {
			String authHeaderValue = req.getHeader("Authorization");
			if (authHeaderValue == null) {
				if (ntlm.allowSkipNtlm()) {
					return NONE_ALLOW_SKIP;
				}
				return NONE;
			}
			if ( authHeaderValue.startsWith("NTLM ") ) {
				return NTLM;
			}
			boolean useBasic = doBasic( ntlm, req );
			if (useBasic && authHeaderValue.startsWith("Basic")) {
				return BASIC;
			}
			if (useBasic) {
				return BASIC_OR_NTLM_EXPECTED;
			}
			return NTLM_EXPECTED;
		}

		/**
		 * Basic is allowed when it is enabled and the request is secure or insecure Basic is
		 * permitted, or when isLocalWebDAV accepts the request.
		 */
		private static final boolean doBasic( NtlmConfig ntlm, TractionRequest req ) {
			if (basicOkay( ntlm, req ) || isLocalWebDAV( req )) {
				return true;
			}
			return false;
		}

		private static final boolean basicOkay( NtlmConfig ntlm, TractionRequest req ) {
			if (ntlm.getEnableBasic() && (req.isSecure() || ntlm.getInsecureBasic())) {
				return true;
			}
			return false;
		}
	}


	/**
	 * Directory configuration key read by init for the cache time passed to skipVerify; the
	 * authenticator default applies when it is absent.
	 */
	public static final String CACHE_TIME = "authenticator_cache_time";

	/**
	 * Sends the warning to the external-identity log when that log is enabled, otherwise to the
	 * auth log.
	 */
	protected static final void logNtlmLoginError( Exception e, String message ) {
		if (Debug.extidentity.enabled()) {
			Debug.logWarning( Debug.extidentity, e, message );
		} else {
			Debug.logWarning( Debug.auth, e, message );
		}
	}

	/**
	 * Set by init and read by the login methods, so they are null until init runs.
	 */
	protected ActiveDirectoryType adType;
	protected NtlmConfig ntlm;
	protected long cacheTime;

	@Override
	public void init( UserDirectory directory, GetProperty settings ) {
		super.init( directory, settings );
		this.ntlm = NtlmConfig.get( directory );
		this.adType = ntlm.getPrincipalType( directory );
		cacheTime = SimpleProperties.loadLong( directory.getConfiguration(), CACHE_TIME, AbstractAuthenticator.DEFAULT_AUTH_CACHE_TIME_MS );
	}

	@Override
	public Login<?> createLogin( TractionRequest req, String user, char[] password, ClientCertificate certificate ) {
		return NtlmLogin.getLogin( ntlm, adType, req, new SimpleLogin( user, password, certificate ) );
	}
	
	@Override
	public boolean keepLogin( TractionRequest req, TractionResponse res, User currentUser ) {
		AuthorizationMode mode = AuthorizationMode.get( this.ntlm, req );
		switch( mode ) {
		case NTLM:
			return false;
		case NONE_ALLOW_SKIP:
		case NONE:
		default:
			return true;
		}
	}

	@Override
	public Login<?> getLogin( TractionRequest req, TractionResponse res ) throws UserDirectoryException {
		Login<?> ret;
		AuthorizationMode mode = AuthorizationMode.get( this.ntlm, req );
		switch( mode ) {
		case NONE_ALLOW_SKIP:
			// Yields null when there is no session login or it has expired, which leads to the
			// Welcome exception below.
			ret = NtlmLogin.getLoginFromSession( req, cacheTime );
			break;
		case NTLM:
			ret = getNtlmLogin( req, res );
			break;
		case BASIC: {
			Debug.auth.println("NtlmLoginManager.getLogin: Using Basic Authorization");
			// Drops the first six characters, the scheme name and its space, decodes the rest as
			// Base64 and hands the whole decoded text to SimpleLogin.
			String tractionid = Base64Util.getDecodedString(req.getHeader("Authorization").substring(6), Debug.auth);
			ret = NtlmLogin.getLogin( ntlm, adType, req, new SimpleLogin( tractionid, req.getClientCertificate() ) );
			}
			break;
		case NTLM_EXPECTED:
			Debug.auth.println("NtlmLoginManager.getLogin: Not NTLM");
			throw new UserDirectoryException( null, this, SecurityViolationType.AuthorizationHeaderRequiresNtlm.getMessage() );
		case BASIC_OR_NTLM_EXPECTED:
			Debug.auth.println("NtlmLoginManager.getLogin: Not NTLM or Basic");
			throw new UserDirectoryException( null, this, SecurityViolationType.AuthorizationHeaderRequiresBasicOrNtlm.getMessage() );
		case NONE:
		default:
			ret = null;
		}

		Debug.auth.println( "NtlmLoginManager.getLogin: returning ",ret );
		// Any mode that produced no login ends as a Welcome UserDirectoryException, which
		// promptLogin answers with a challenge.
		if (ret == null) {
			throw new UserDirectoryException( null, this, SecurityViolationType.Welcome.getMessage() );
		}

		return ret;
	}

	@Override
	public void promptLogin( TractionRequest req, TractionResponse res, Login<?> login, FormattedMessage loginMessage, String afterLoginURL ) throws UserDirectoryException, IOException {
		FormattedMessage standardWelcomeMsg = SecurityViolationType.Welcome.getMessage();
		// A null or standard welcome message gets status 401 with an NTLM challenge, plus a Basic
		// challenge when Basic is allowed for this request. Any other message is raised as a
		// MessageException instead of a challenge.
		if (loginMessage == null || standardWelcomeMsg.equals( loginMessage )) {
			Debug.auth.println("NtlmLoginManager.promptLogin: 401 UNAUTHORIZED");
			res.setStatus( 401 );
			res.setHeader( "WWW-Authenticate", "NTLM" );
			if (AuthorizationMode.doBasic( this.ntlm, req )) {
				res.addHeader( "WWW-Authenticate", "Basic realm=\"Traction\"" );
			}
			return;
		}

		throw new MessageException( loginMessage.toString() );
	}

	@Override
	public void setLogin( TractionRequest req, TractionResponse res, Login<?> login, long duration ) throws UserDirectoryException, IOException {
		throw new UnsupportedOperationException("Configuration error: NtlmLoginManager requires SessionLoginManager." );
	}

	@Override
	public void removeLogin( TractionRequest req, TractionResponse res ) throws UserDirectoryException, IOException {
		// With the old logout redirect enabled, logout surfaces as a secure-logout confirmation
		// exception; otherwise nothing happens.
		if (useOldRedirectToLoginFormOnLogout()) {
			throw new UserDirectoryException( null, this, SecurityViolationType.SecureLogoutConfirmationAndWarning.getMessage() );
		}
		// nothing to remove
	}

	@Override
	public final boolean getSupportsManualSignInAndOut() {
		return false;
	}

	/**
	 * SmbException is caught before IOException because it is an IOException subtype in jcifs, and
	 * the reverse order would not compile. SMB errors report an authentication failure, I/O and
	 * servlet errors a communication failure. A WelcomeException means the handshake needs another
	 * round: if the challenge already committed the response, ViewCompleteException stops further
	 * output; otherwise the Welcome exception leads to a prompt.
	 */
	protected final NtlmLogin getNtlmLogin( TractionRequest req, TractionResponse res ) throws UserDirectoryException {
		try {
			return getNtlmLoginImpl( req, res );
		}
		catch( SmbException e ) {
			// this will catch more than just NTLM authentication failures, but we will work with it
			logNtlmLoginError( e, "There was an unexpected communication problem attempting to perform an NTLM authentication" );
			throw new UserDirectoryException( null, this,
				SecurityViolationType.DirectoryServerError.getMessage(
					i18n.core("ldap_failure_type_authentication_failure_message")
				), e
			);
		}
		catch( IOException | ServletException e ) {
			logNtlmLoginError( e, "There was an unexpected communication problem attempting to perform an NTLM authentication" );
			throw new UserDirectoryException( null, this,
					SecurityViolationType.DirectoryServerError.getMessage(
						i18n.core("ldap_failure_type_communication_failure_message")
					), e
				);
		}
		catch( WelcomeException e ) {
			if (!res.isCommitted()) {
				throw new UserDirectoryException( null, this, SecurityViolationType.Welcome.getMessage() );
			}
			// this response was used for the challenge, so don't try to reuse it
			throw new ViewCompleteException();
		}
	}

	/**
	 * Fetches a fresh challenge from the configured domain controller and lets NtlmSsp run the
	 * handshake on this request and response, both inside the external-authentication timer. A
	 * null result means the handshake is not finished and is signalled by WelcomeException. A
	 * result becomes a login with no known principal, so resolveUserWithPrincipal looks the user
	 * up in LDAP.
	 */
	protected NtlmLogin getNtlmLoginImpl( TractionRequest req, TractionResponse res ) throws IOException, ServletException {
		NtlmPasswordAuthentication ntlmAuth;
		try( Resource runningTimer = startExtAuthenticationTimer() ) {
			byte[] challenge = SmbSession.getChallenge(ntlm.getDomainController());
			ntlmAuth = NtlmSsp.authenticate( req, res, challenge );
		}
		if (ntlmAuth == null) {
			Debug.auth.println("NtlmLoginManager.getLogin: next >");
			throw new WelcomeException();
		}

		NtlmLogin login = NtlmLogin.createInstance(
			ntlm,
			adType,
			req.getClientCertificate(),
			new NtlmPasswordAuthentication[] { ntlmAuth },
			null,
			getLoginDuration()
		);
		Debug.auth.println("NtlmLoginManager.getLogin: ntlm=", ntlmAuth," ret=",login);
		return login;
	}

	@Override
	protected Timer getExtAuthenticationTimer() {
		return Meter.userExtAuthenticateNtlm1.getTimer();
	}

	/**
	 * Overridable duration for new NTLM logins; by default the manager's default login duration.
	 */
	protected long getLoginDuration() {
		return getDefaultLoginDuration();
	}
	
}
