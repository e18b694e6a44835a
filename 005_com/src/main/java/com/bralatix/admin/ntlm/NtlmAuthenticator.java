package com.bralatix.admin.ntlm;

import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.log.Debug;

import jcifs.smb1.smb1.NtlmPasswordAuthentication;
import jcifs.smb1.smb1.SmbException;
import jcifs.smb1.smb1.SmbSession;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.principal.AbstractActiveDirectoryPrincipal;
import tsi.sdk.admin.principal.ActiveDirectoryType;

/**
 * <p>
 * Authenticates logins by logging on to the configured domain controller
 * with NTLM.
 * </p>
 */
public class NtlmAuthenticator extends AbstractAuthenticator {

    /**
     * Immutable outcome of a failed NTLM login: the cause, the message for the user, and whether
     * to drop the connection.
     */
    public static final class NtlmLoginError {

	private final Exception cause;
	private final FormattedMessage loginMessage;
	private final boolean closeConnection;

	public NtlmLoginError(Exception cause, FormattedMessage loginMessage, boolean closeConnection) {
	    this.cause = cause;
	    this.loginMessage = loginMessage;
	    this.closeConnection = closeConnection;
	}

	public final boolean shouldCloseConnection() {
	    return this.closeConnection;
	}

	/**
	 * @return The error message that should be displayed to the user. NULL
	 *         should be interpreted as "fail to login and show the normal
	 *         password entry form, as if they didn't use NTLM in the first
	 *         place".
	 */
	public FormattedMessage getLoginMessage() {
	    return this.loginMessage;
	}

	public final Exception getCause() {
	    return this.cause;
	}

    }

    /**
     * Gathers results across domain attempts; one success overrides all earlier errors in build.
     */
    public static final class NtlmLoginResultBuilder {
	private boolean success = false;
	private Exception cause;
	private FormattedMessage loginMessage;
	private boolean closeConnection = false;

	public final void onSuccess() {
	    this.success = true;
	}

	public final void onError(Exception e) {
	    // Only the first error picks the message and connection handling; later errors are
	    // attached as suppressed.
	    if (cause == null) {
		// first failure
		if (e instanceof SmbException) {
		    // The cast picks the SMB overload, which maps NT status codes to messages.
		    setCause((SmbException) e);
		}
		else {
		    setCause(e);
		}
	    }
	    else {
		cause.addSuppressed(e);
	    }
	}

	private final void setCause(SmbException e) {
	    this.cause = e;
	    switch(e.getNtStatus()) {
	    case SmbException.NT_STATUS_ACCESS_VIOLATION:
		this.loginMessage = SecurityViolationType.Welcome.getMessage();
		break;
	    case SmbException.NT_STATUS_WRONG_PASSWORD:
	    case SmbException.NT_STATUS_LOGON_FAILURE:
		// not a valid login
		this.loginMessage = null;
		break;
	    default:
		this.loginMessage = SecurityViolationType.DirectoryServerError.getMessage(e.getMessage());
		// Unrecognised SMB statuses close the connection as well as showing a server error.
		this.closeConnection = true;
		break;
	    }
	}

	private final void setCause(Exception e) {
	    this.cause = e;
	    this.loginMessage = SecurityViolationType.DirectoryServerError.getMessage(e.getMessage());
	    // Non-SMB errors are always treated as server errors and close the connection.
	    this.closeConnection = true;
	}

	/**
	 * @return The result of the login attempts.
	 */
	public final NtlmLoginResult build() {
	    if (this.success) {
		return NtlmLoginResult.success();
	    }
	    else if (this.cause == null) {
		// no login attempts were done?
		this.cause = new IllegalStateException("No NtlmPasswordAuthentication instances to try?");
		NtlmLoginManager.logNtlmLoginError(cause, "NtlmAuthenticator.verifyLogin: login failure/error");
		this.loginMessage = SecurityViolationType.Welcome.getMessage();
	    }
	    return new NtlmLoginResult(new NtlmLoginError(cause, this.loginMessage, this.closeConnection));
	}
    }

    public static final class NtlmLoginResult {

	/**
	 * Shared instance; a null error is what marks success.
	 */
	private static final NtlmLoginResult SUCCESS = new NtlmLoginResult(null);

	public static final NtlmLoginResult success() {
	    return SUCCESS;
	}

	private final NtlmLoginError error;

	public NtlmLoginResult(NtlmLoginError error) {
	    this.error = error;
	}

	public final boolean wasSuccessful() {
	    if(this.error==null) {
		return true;
	    }else {
		return false;
	    }
	}

	public final NtlmLoginError getError() {
	    return error;
	}
    }

    /**
     * Volatile so values set in init are seen by threads running verifyLogin.
     */
    private volatile NtlmConfig ntlm;
    private volatile ActiveDirectoryType adType;

    @Override
    public void init(final UserDirectory directory, GetProperty settings) {
	super.init(directory, settings);
	this.ntlm = NtlmConfig.get(directory);
	this.adType = this.ntlm.getPrincipalType(directory);
	Debug.auth.println("NtlmAuthenticator intialized.");
    }

    @Override
    public void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login,
	    boolean clientCertificateRequired) throws UserDirectoryException {
	// A true result means the login was handled already and no NTLM attempt is made.
	if (verifyLoginBasic(req, res, login, clientCertificateRequired, null)) {
	    return;
	}
	else {
	    // Must run before getLogin so the NTLM login is built from the rewritten user name.
	    applyPrincipalLoginUserName(login);

	    // try all domains in order from specified to last
	    NtlmLogin ntlmLogin = NtlmLogin.getLogin(this.ntlm, this.adType, req, login);
	    NtlmLoginResult result = tryNtlmLogin(req, login, ntlmLogin);
	    NtlmLoginError error = result.getError();
	    if (error == null) {
		// success!
		    String originalUserName = login.getUsername();
		    String userName = ntlmLogin.getUsername();
		    // Names differing only in case count as the same, so the second form of the message is
		    // logged only when they truly differ.
		    if(StringUtils.equalsIgnoreCase(originalUserName, userName)) {
			Debug.auth.println("NtlmAuthenticator.verifyLogin: login ok for user ", userName);
		    }else {
			Debug.auth.println("NtlmAuthenticator.verifyLogin: login ok for user ",
				userName, " (AD user name ", originalUserName,")");
	    }
		login.setLastAuthenticated(req.getTodaysDate());
		recordSuccessfulAuthenticationAttempt(req, login);
		}
	    else {
		// Test logins leave the session and connection alone so a test does not log the tester
		// out.
		if(!this.getUserDirectory().isForTesting()) // skip invalidation when testing a login
		{
		    if (error.shouldCloseConnection()) {
			// unknown error - close the connection.
			res.setHeader("Connection", "close");
		    }
		    	AbstractLoginManager.tryToInvalidateSession(this.getClass(), req, false);
		}

		Debug.auth.println("NtlmAuthenticator.verifyLogin: login failed for user ",
			login.getUsername(), " [", login, "]");
		FormattedMessage loginMessage = error.getLoginMessage();
		// Null means a plain bad password: record it as a failed attempt, not as a directory
		// error.
		if(loginMessage==null) {
		    throw recordFailedAuthenticationAttemptException(req, ntlmLogin);
		}else {
		    throw new UserDirectoryException(null, this, loginMessage, error.getCause());
		}
	    }
	}
    }

    /**
     * Check the login against each possible NTLM domain controller configuration.
     * @param req The HTTP request.
     * @param login The login that is being performed. This is really only present so that the last authenticated time stamp can be set.
     * @param ntlmLogin the NTLM login to attempt
     * @return The results of the login attempt.
     */
    protected NtlmLoginResult tryNtlmLogin(TractionRequest req, Login<?> login, NtlmLogin ntlmLogin)
    {
	NtlmLoginResultBuilder result = new NtlmLoginResultBuilder();
	    // try all domains in order from specified to last
	for(NtlmPasswordAuthentication ntlmPasswordAuthentication : ntlmLogin.getNtlm()) {
	    try {
		Debug.auth.println("NtlmAuthenticator.verifyLogin: trying domain=", ntlmPasswordAuthentication.getDomain());
		// A logon that returns without an exception means the credentials are accepted for this
		// domain.
		SmbSession.logon(this.ntlm.getDomainController(), ntlmPasswordAuthentication);
		// success!
		login.setPrincipal(ntlmLogin.getPrincipal());
		login.setLastAuthenticated(req.getTodaysDate());
		Debug.auth.println("NtlmAuthenticator.verifyLogin: success principal=", login.getPrincipal());
		result.onSuccess();
		// finished
		break;
	    }
	    catch (SmbException e) {
		NtlmLoginManager.logNtlmLoginError(e, "NtlmAuthenticator.verifyLogin: login failure/error");
		result.onError(e);
		// bad login...
		continue;
	    }
	    finally {
		// Runs after every attempt, including the successful one before break.
		ntlmLogin.reset();
	    }
	}
	return result.build();
    }
    
    /**
     * If the login principal is an active directory principal,
     * replace the login user name with what's expected...
     * 
     * @param login The login that is being performed.
     */
    protected void applyPrincipalLoginUserName( Login<?> login )
    {
	// Only Active Directory principals can supply an alternative NTLM user name; other principals
	// keep the typed name.
	Principal loginPrincipal = login.getPrincipal();
	if( !(loginPrincipal instanceof AbstractActiveDirectoryPrincipal) )
	    return;
	String ntlmUserName = ((AbstractActiveDirectoryPrincipal)loginPrincipal).getUserNameForNtlmLogin(login.getUsername());
	if( ntlmUserName==null )
	    return;
	Debug.auth.println("NtlmAuthenticator.verifyLogin: using login user name ", ntlmUserName, " for instead of ", login.getUsername());
	login.setUsername(ntlmUserName);
    }

}
