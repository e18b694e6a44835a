package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.admin.InvalidPasswordResetRequestException;
import com.bralatix.sdk.admin.PasswordResetOperation;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.util.UserLookup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Admin dialog that sends password reset requests and applies a new
 * password using a reset key.
 */
public final class ResetPassword extends AdminDialog {

	/**
	 * All request values are read once in the constructor; only error and fatalError change
	 * afterwards.
	 */
	private final String userName;
	private final User_ user;
	
	private final String newPassword;
	private final String verifyPassword;
	private final String userNameOrEmailAddress;
	private final String operation;
	private final boolean rememberme;
	
	private String error = null;
	private boolean fatalError = false;

	private final String key;
	
	private static final String USERNAME = "user";
	
	public ResetPassword(ViewAssembly assembly) {
		super(assembly);
		
		CTractionUrl url = context.getUrl();
		
		// password settings
		newPassword = SimpleProperties.loadString(url, "newpassword", null);	
		verifyPassword = SimpleProperties.loadString(url, "verifypassword", null);
		// sending
		userNameOrEmailAddress = SimpleProperties.loadString(url, "email", null);
		operation = SimpleProperties.loadString(url, "op", null);
		userName = SimpleProperties.loadString(url, USERNAME, null);
		rememberme = SimpleProperties.loadBoolean(url, "remember", false);
		key = SimpleProperties.loadString(url, "key", null);
		
		// Looked up even when no user name is given; changePassword relies on the result to reject
		// unknown users.
		user = Engine.atoms.getUser(userName);
	}
	
	@Override
	protected void ensureReadyToDisplay() throws IOException, MessageException {
		// are reset calls disabled?
		if (!ServerAdmin.getServerDataInterpreter().getAllowPasswordRecovery()) {
			PrintWriter out = context.getResponse().getWriter();
			sendMessageResponse(out, i18n.core("password_reset_request_message_disabled"));
			// Ends the view after the message is written, so no dialog is rendered when recovery
			// is disabled.
			throw new ViewCompleteException();
		}
	}

	/**
	 * Send a message response to the user. Outside of AJAX, the message is
	 * thrown as a MessageException. Inside of AJAX, the message is written as
	 * plain text &ndash; the AJAX code is responsible for displaying this text
	 * to the user.
	 * 
	 * @param out the PrintWriter
	 * @param message the message to send
	 * @throws MessageException when the request is not an AJAX request
	 */
	private final void sendMessageResponse(PrintWriter out, String message)
			throws MessageException {
		// Using whether the request is from AJAX to determine if we should
		// report errors as MessageExceptions or plain text.
		if (NativeTypeConversion.stringToBoolean(
				context.getRequest().getHeader("X-Traction-XMLHTTP"),
				false)) {
			out.println(message);
		} else {
			throw new MessageException(message);
		}
	}

	@Override
	protected final void display(PrintWriter out) throws IOException  {
		if ("sendpassword".equals(operation)) {
			sendMessageResponse(out, sendPassword());
		} else {
			super.display(out);
		}
	}

	@Override
	protected final void process(String trigger) throws IOException {
		if ("Apply".equals(trigger)) {
			applyChanges();
		}
	}

	@Override
	protected final void modifyScopeOther(Scope scope) { 
		super.modifyScopeOther(scope);
		scope.setVariable("error", error);
		scope.setVariable("requirements", ServerAdmin.getServerDataInterpreter().getPasswordRules().getDescriptions(user));
		SimpleProperties.saveBoolean(scope, "fatalError", fatalError);
	}

	@Override
	protected final AdminType getAdminType() {
		return AdminType.NONE;
	}

	private final void reportFatalError(Exception e) {
		fatalError = true;
		reportError(e.getMessage());
	}

	private final void reportError(String e) {
		if (error == null) {
			error = e;
		} else {
			// Multiple errors are joined with an HTML line break, so messages are shown as HTML.
			error = error + "<br>";
			error = error + e;
		}
	}

	/**
	 * @throws MessageException if the user isn't recognized
	 */
	private final boolean changePassword() throws MessageException {
		// Must run before the password comparison; an unknown user is a hard error, not a form
		// error.
		if (!user.isNamedAccount()) {
			throw new MessageException(i18n.core(
					"password_reset_error_unrecognized_user", new String[]{userName}));
		}
		
		// the new password must match its confirmation
		if (!newPassword.equals(verifyPassword)) {
			reportError(i18n.core(
					"password_error_message_confirmation_mismatch"));
			return false;
		}

		try {
			PasswordResetOperation reset =
					context.getSdkFactory().createPasswordResetOperation(user, key);
			
			reset.setPassword(newPassword,
					rememberme ?
							PasswordResetOperation.LoginType.RememberMe :
								PasswordResetOperation.LoginType.Session);
			reset.submit();
			return true;
			
		} catch (IllegalPasswordException e) {
			reportError(e.getMessage());
		} catch (InvalidPasswordResetRequestException |
				UnsupportedOperationException e) {
			// A bad or expired key, or an unsupported reset, cannot be fixed by retyping, so the
			// form is marked fatal.
			reportFatalError(e);
		} catch (SettingsChangeException e) {
			throw new TractionRuntimeException(e);
		} catch (AuthenticationException e) {
			TractionSecurityException.sendLoginPrompt(e, context);
			throw new ViewCompleteException();
		}

		return false;
	}

	// handle a forgotten password request
	private final String sendPassword() {
		try {
			ctx().checkBrowserIdX();
		} catch (MessageException e) {
			return e.getMessage();
		}
			
		String emailAddress;
		// Shadows the user field; this path resolves its own user from the submitted name or
		// address.
		User_ user; 
		
		if (StringUtils.isBlank(userNameOrEmailAddress)) {
			// simple protection against a broken client
			throw new MessageException("No user name or email address was specified.");
		}
		
		// check established user first
		final User_ knownUser = Engine.atoms.getUser(userNameOrEmailAddress);
		// A user-name match takes priority over the email lookup.
		if (knownUser.isValid()) {
			user = knownUser;
			// A null address lets the request use the user's own email.
			emailAddress = null; // matched a user, so send email there
		} else {
			// next check for email matches
			emailAddress = userNameOrEmailAddress;
			
			// check the directory
			Iterator<? extends User_> matches = UserLookup.getUsersFromDirectoryEmailFind(userNameOrEmailAddress).iterator();
			
			// we need exactly one match
			if (!matches.hasNext()) {
				// we didn't find the user at all
				if (userNameOrEmailAddress.indexOf("@") > 0) {
					// a 'looks like an email address'
					return getResponseMessageText(
							i18n.core("password_reset_request_message_send_error_no_such_email"),
							false);
				} else {
					// default case
					return getResponseMessageText(
							i18n.core("password_reset_request_message_send_error_no_such_username"),
							false);
				}
			}
			
			user = matches.next();
			// More than one directory match is refused rather than guessing which account to
			// reset.
			if (matches.hasNext()) {
				// we found more than one match
				if (userNameOrEmailAddress.indexOf("@") > 0) {
					return getResponseMessageText(
							i18n.core("password_reset_request_message_send_error_too_many_matches_email"),
							false);
				} else {
					return getResponseMessageText(
							i18n.core("password_reset_request_message_send_error_too_many_matches_username"),
							false);
				}
			}
		}
		
		// found a valid user, send the request which may fail
		try {
			context.getSdkFactory().createPasswordResetRequest(user, emailAddress).submit();
			return getResponseMessageText(
					i18n.core("password_reset_request_message_sent_confirmation"),
					true);
		} catch (Exception e) {
			Debug.logWarning(e, "An unexpected exception was encountered attempting to create a " + 
					"password reset request or to send its email message");
			return getResponseMessageText(e.getMessage(), false);
		}
	}
	
	/**
	 * Prepares a message to send back to the client, replacing it with a
	 * generic message unless detailed responses are allowed.
	 * @return the text to return
	 */
	private final String getResponseMessageText(String message,
			boolean success) {
		if (!success) {
			// log the failure to make the admin aware server side
			Debug.logWarning("Password reset request failed for '" + userNameOrEmailAddress + "': "
					+ message);
		}
			
		boolean respectFailureDetailPreference =
				ServerAdmin.getServerDataInterpreter().allowDetailedMessagePasswordRecoveryResponse();
		// When detailed responses are off, every outcome returns the same generic text so callers
		// cannot tell which names or addresses exist.
		if (respectFailureDetailPreference) {
			// we return the message
			return message;
		} else {
			if (!success) {
				// apply a small time penalty if sending a failure
				ThreadsUtil.tryToSleep(1500);
			}
			return i18n.core("password_reset_request_message_generic");
		}
	}

	private final void applyChanges() throws IOException {
		ctx().checkBrowserIdX();

		isDirty = false;

		if (changePassword()) {
			// Redirects to the root only after a successful reset; otherwise the dialog shows
			// again with its errors.
			context.sendRedirectAndCompleteView("/", false);
		}
	}
}
