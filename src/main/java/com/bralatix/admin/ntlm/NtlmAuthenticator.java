/*
 * Authenticates a login by an SMB1 NTLM logon against the configured domain controller.
 * verifyLogin runs the base checks and may replace the user name with the Active Directory
 * principal's NTLM name. It then builds an NtlmLogin whose credentials tryNtlmLogin tries in order
 * until one logon succeeds. A builder keeps the first error, attaches later ones as suppressed,
 * and maps it to an NtlmLoginError with a message and a close-connection flag. verifyLogin turns
 * that error into either a recorded failed attempt or a UserDirectoryException.
 */
package com.bralatix.admin.ntlm;

import com.bralatix.sdk.admin.AbstractAuthenticator;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.Strings;

import tsi.sdk.admin.principal.AbstractActiveDirectoryPrincipal;
import tsi.sdk.admin.principal.ActiveDirectoryType;

public class NtlmAuthenticator extends AbstractAuthenticator {

	private final NtlmConfig ntlm;
	private final ActiveDirectoryType adType;
	

	/**
	 * Immutable outcome of a failed NTLM login: the exception, the message for the user, and
	 * whether the HTTP connection should be closed.
	 */
	public static final class NtlmLoginError {
		private final Exception cause;
		private final FormattedMessage loginMessage;
		private final boolean closeConnection;

		public NtlmLoginError(final Exception cause, final FormattedMessage loginMessage, final boolean closeConnection) {
			this.cause = cause;
			this.loginMessage = loginMessage;
			this.closeConnection = closeConnection;
		}

		public final boolean shouldCloseConnection() {
			return this.closeConnection;
		}

		/**
		 * @return the message to report for this failure, or null when the
		 *         failure is to be recorded as a failed authentication attempt.
		 */
		public FormattedMessage getLoginMessage() {
			return loginMessage;
		}

		public final Exception getCause() {
			return this.cause;
		}
	}

	/**
	 * Collects the outcome of the logon attempts. build checks success first, so one successful
	 * logon wins over any errors gathered before it.
	 */
	public static final class NtlmLoginResultBuilder {
		private boolean success = false;
		private Exception cause;
		private FormattedMessage loginMessage;
		private boolean closeConnection = false;

		public final void onSuccess() {
			this.success = true;
		}

		/**
		 * Only the first exception sets the cause, message and close flag; later ones are attached
		 * to it as suppressed, so the reported message always comes from the first failed attempt.
		 */
		public final void onError(final Exception e) {
			if (this.cause == null) {
				// The cast selects the SMB overload of setCause, which reads the NT status; the
				// static type Exception alone would select the generic overload.
				if (e instanceof jcifs.smb1.smb1.SmbException) {
					setCause((jcifs.smb1.smb1.SmbException) e);
				} else {
					setCause(e);
				}
			} else {
				this.cause.addSuppressed(e);
			}
		}

		/**
		 * Maps the NT status of the SMB exception to the login message.
		 * 
		 * @param e
		 *            is the SMB exception to parse
		 */
		private final void setCause(jcifs.smb1.smb1.SmbException e) {
			this.cause = e;
			// The first listed status gives the generic welcome message. Any status not listed
			// reports a directory server error with the exception text and asks for the connection
			// to be closed.
			switch (e.getNtStatus()) {
			case 0xC0000005:
				this.loginMessage = SecurityViolationType.Welcome.getMessage();
				break;
			case 0xC000006A:
			case 0xC000006D:
				// no message: the failure is recorded as a failed authentication attempt
				this.loginMessage = null;
				break;
			default:
				this.loginMessage = SecurityViolationType.DirectoryServerError.getMessage(e.getMessage());
				this.closeConnection = true;
				break;
			}
		}

		/**
		 * A non-SMB exception is always treated as a directory server error and closes the
		 * connection.
		 */
		private final void setCause(Exception e) {
			this.cause = e;
			this.loginMessage = SecurityViolationType.DirectoryServerError.getMessage(e.getMessage());
			this.closeConnection = true;
		}

		public final NtlmLoginResult build() {
			if (this.success) {
				return NtlmLoginResult.success();
			}

			// With neither success nor an error, no credentials were tried. An
			// IllegalStateException becomes the cause and is logged, and the welcome message is
			// set, so the caller still gets an error that carries a message.
			if (this.cause == null) {
				this.cause = new IllegalStateException("No NtlmPasswordAuthentication instances to try?"); // This should never happen
				NtlmLoginManager.logNtlmLoginError(this.cause, "NtlmAuthenticator.verifyLogin: login failure/error");
				this.loginMessage = SecurityViolationType.Welcome.getMessage();
			}

			return new NtlmLoginResult(new NtlmLoginError(this.cause, this.loginMessage, this.closeConnection));
		}
	}

	public static final class NtlmLoginResult {
		/**
		 * Shared result with a null error; wasSuccessful relies only on the error being null.
		 */
		private static final NtlmLoginResult SUCCESS = new NtlmLoginResult(null);
		private final NtlmLoginError error;

		public static final NtlmLoginResult success() {
			return SUCCESS;
		}

		public NtlmLoginResult(final NtlmLoginError error) {
			this.error = error;
		}

		public final boolean wasSuccessful() {
			return (this.error == null);
		}

		public final NtlmLoginError getError() {
			return this.error;
		}
	}

	public NtlmAuthenticator(final UserDirectory directory, final String name) {
		super(directory, name);
		ntlm = NtlmConfig.getInstance(directory);
		adType = ntlm.getPrincipalType();
		Debug.auth.println("NtlmAuthenticator intialized.");
	}

	@Override
	public void verifyLogin(final TractionRequest req, final TractionResponse res, final Login<?> login) throws UserDirectoryException {
		// A true result from the base checks ends verification with no NTLM logon.
		if (verifyLoginBasic(req, res, login, null)) {
			return;
		}

		// Runs before NtlmLogin.getLogin, so the NTLM credentials are built from the possibly
		// replaced user name.
		applyPrincipalLoginUserName(login);

		final NtlmLogin ntlmLogin = NtlmLogin.getLogin(this.ntlm, this.adType, req, login);

		final NtlmLoginResult result = tryNtlmLogin(req, login, ntlmLogin);
		final NtlmLoginError error = result.getError();
		
		if (error == null) {
			final String originalUserName = login.getUsername();
			final String userName = ntlmLogin.getUsername();
			// The case-insensitive comparison only chooses which log line is written.
			if (Strings.CI.equals(originalUserName, userName)) {
				Debug.auth.println("NtlmAuthenticator.verifyLogin: login ok for user ", userName);
			} else {
				Debug.auth.println("NtlmAuthenticator.verifyLogin: login ok for user ", userName, " (AD user name ", originalUserName, ")");
			}
			
			login.setLastAuthenticated(req.getTodaysDate());
			recordSuccessfulAuthenticationAttempt(req, login);
			return;
		}

		// Closing the connection and invalidating the session happen only when the user directory
		// is in use.
		if (getUserDirectory().isForUse()) {
			if (error.shouldCloseConnection()) {
				res.setHeader("Connection", "close");
			}

			AbstractLoginManager.tryToInvalidateSession(getClass(), req, false);
		}

		Debug.auth.println("NtlmAuthenticator.verifyLogin: login failed for user ", login.getUsername(), " [", login, "]");

		FormattedMessage loginMessage = error.getLoginMessage();
		if (loginMessage == null) { // record it as a failed authentication attempt
			// The failed attempt is recorded with ntlmLogin rather than the incoming login.
			throw recordFailedAuthenticationAttemptException(req, ntlmLogin);
		} else {
			// Other failures carry the mapped message and keep the first exception as the cause.
			throw new UserDirectoryException(null, this, loginMessage, error.getCause());
		}
	}

	/**
	 * Tries each NtlmPasswordAuthentication of the NTLM login in order against the domain
	 * controller. The first logon that succeeds sets the login's principal and last-authenticated
	 * date and ends the loop. Each SmbException is logged and passed to the builder, while other
	 * exceptions propagate. For example, with two credentials where the first fails and the second
	 * succeeds, build returns success.
	 */
	protected NtlmLoginResult tryNtlmLogin(final TractionRequest req, final Login<?> login, final NtlmLogin ntlmLogin) {
		final NtlmLoginResultBuilder builder = new NtlmLoginResultBuilder();

		for (final jcifs.smb1.smb1.NtlmPasswordAuthentication ntlmPasswordAuthentication : ntlmLogin.getNtlm()) {
			boolean success = false;
			try {
				Debug.auth.println("NtlmAuthenticator.verifyLogin: trying domain=", ntlmPasswordAuthentication.getDomain());

				jcifs.smb1.smb1.SmbSession.logon(this.ntlm.getDomainController(), ntlmPasswordAuthentication);

				login.setPrincipal(ntlmLogin.getPrincipal());
				login.setLastAuthenticated(req.getTodaysDate());
				Debug.auth.println("NtlmAuthenticator.verifyLogin: success principal=", login.getPrincipal());

				builder.onSuccess();
				success = true;
				break;
			} catch (jcifs.smb1.smb1.SmbException e) {
				NtlmLoginManager.logNtlmLoginError(e, "NtlmAuthenticator.verifyLogin: login failure/error");
				builder.onError(e);
			} finally {
				// reset runs after every attempt, whether it succeeded or failed, before the next
				// credential is tried or the loop is left.
				ntlmLogin.reset();
				if (success) {
					break; // get out
				}
			}
		}

		return builder.build();
	}

	/**
	 * If the principal of the login is an Active Directory principal that
	 * supplies a different user name for NTLM logins, then the login user name
	 * is changed to that name; otherwise the login is left unchanged.
	 * 
	 * @param login
	 *            is the login to change the user name for, if needed
	 */
	protected void applyPrincipalLoginUserName(Login<?> login) {
		final Principal loginPrincipal = login.getPrincipal();
		if (!(loginPrincipal instanceof AbstractActiveDirectoryPrincipal)) {
			return;
		}
		final AbstractActiveDirectoryPrincipal adPrincipal = (AbstractActiveDirectoryPrincipal) loginPrincipal;
		String ntlmUserName = adPrincipal.getUserNameForNtlmLogin(login.getUsername());
		if (ntlmUserName == null) {
			return;
		}
		Debug.auth.println("NtlmAuthenticator.verifyLogin: using login user name ", ntlmUserName, " for instead of ", login.getUsername());
		login.setUsername(ntlmUserName);
	}
}
