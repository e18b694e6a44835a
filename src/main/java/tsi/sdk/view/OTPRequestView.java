package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.MessageException;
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
import core.traction.sdk.security.AbstractUserAdminPermission;
import core.traction.sdk.util.UserLookup;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * Sends a one-time password message when a user forgets
 * their traction user Id and/or password. 
 */

public final class OTPRequestView extends AdminDialog {

	
	/**
	 * user is loaded from the "user" parameter but sendOtp looks up its own user from the email
	 * parameter.
	 */
	private final User_ user;
	private final String userNameOrEmailAddress;
	private final String operation;
	private final boolean rememberMe;
	private String error = null;
	private boolean fatalError = false;
	private static final String USERNAME = "user";


	/**
	 * Create the View
	 */
	public OTPRequestView(ViewAssembly assembly) {
		super(assembly);
		CTractionUrl url = context.getUrl();
		this.userNameOrEmailAddress = SimpleProperties.loadString(url, "email");
		operation = SimpleProperties.loadString(url, "op");
		this.rememberMe = SimpleProperties.loadBoolean(url, "remember");
		user = Engine.atoms.getUser(SimpleProperties.loadString(url, USERNAME));

	}

	/**
	 * Checks that one-time passwords are enabled; otherwise reports the
	 * error and completes the view.
	 */
	@Override
	protected void ensureReadyToDisplay() throws IOException {
		  // If one-time passwords are disabled, the error is sent and the view ends before
		  // anything is displayed.
		  try {
			  AbstractUserAdminPermission.checkOneTimePasswordEnabledX();
		    	return;
		  }catch(RuntimeException e) {
			  sendMessageResponse(context.getResponse().getWriter(), e);
			  throw new ViewCompleteException();
		  }
	}
	
	@Override
	protected final void display(PrintWriter out) throws IOException {
		// The "sendotp" operation answers with a message only and never draws the dialog.
		if ("sendotp".equals(operation)) {
			try {
			String result = sendOtp();
			sendMessageResponse(out, result);
			}catch(RuntimeException e) {
				sendMessageResponse(out, e);
			}
			return;
		}else {
			super.display(out);
		}
	}


	/**
	 * Handle form triggers submitted from the browser.
	 */
	@Override
	protected final void process(String trigger) throws IOException {
	}
	
	


	@Override
	protected final void modifyScopeOther(Scope scope) {
		super.modifyScopeOther(scope);
		scope.setVariable("error", error);
		SimpleProperties.saveBoolean(scope, "fatalError", fatalError);
	}

	@Override
	protected final AdminType getAdminType() {
		return AdminType.NONE;
	}

	
	/**
	 * XMLHTTP requests get the plain text written to the response; any other request gets the text
	 * as a thrown MessageException.
	 */
	private final void sendMessageResponse(PrintWriter out, final String message) {
		if(NativeTypeConversion.stringToBoolean(context.getRequest().getHeader("X-Traction-XMLHTTP"), false))
			out.println(message);
		else
			throw new MessageException(message);
	}
	
	private final void sendMessageResponse(PrintWriter out, final RuntimeException e) {
		if(NativeTypeConversion.stringToBoolean(context.getRequest().getHeader("X-Traction-XMLHTTP"), false))
			out.println(e.getMessage());
		else
			throw e;

	}

	private final void reportFatalError(Exception e) {
		fatalError = true;
		reportError(e.getMessage());
	}

	/**
	 * Repeated errors are joined with "<br>", so error is HTML.
	 */
	private final void reportError(String e) {
		if (error == null)
			error = e;
		else {
			error += "<br>";
			error += e;
		}
	}

	private final String sendOtp() {
		ctx().checkBrowserIdX();

		// check for null request or did someone click the button to send the email
		if (StringUtils.isBlank(this.userNameOrEmailAddress)) {
			// bad - we don't have an email address
			throw new MessageException("No user name or email address was specified.");
		}
		
		// validate the email address provided
		User_ user = core.traction.Engine.atoms.getUser(this.userNameOrEmailAddress);
		
		String emailAddress;
		
		// A name that matches a valid user skips the email lookup. A null address then goes to the
		// OTP request.
		if(user.isValid())
			emailAddress = null;
		else {
			emailAddress = this.userNameOrEmailAddress;
			// look up directory entry by email address
			Iterator<? extends User_> matches = UserLookup.getUsersFromDirectoryEmailFind(userNameOrEmailAddress).iterator();
			
			// check if we have a match
			if (!matches.hasNext()) {
				// no match for this email
				if(userNameOrEmailAddress.indexOf("@") > 0)
					return getResponseMessageText(i18n.core("password_reset_request_message_send_error_no_such_email"), false);
				else
					return getResponseMessageText(i18n.core("password_reset_request_message_send_error_no_such_username"), false);
			}
			
			// take the first result as our user
			user = matches.next();
			
			// check for multiple matches, which is bad because
			// we might choose the wrong one so the user should
			// not assume that either one of them will work - best
			// advice is to use the user name field instead
			if (matches.hasNext()) {
				if(userNameOrEmailAddress.indexOf("@") > 0)
					return getResponseMessageText(i18n.core("password_reset_request_message_send_error_too_many_matches_email"), false);
				else
					return getResponseMessageText(i18n.core("password_reset_request_message_send_error_too_many_matches_username"), false);
			}
		}

		// we have a valid user, create and submit a password reset request
		try {
			context.getSdkFactory().createOtpLoginRequest(user, emailAddress).submit();
					
			// email sent - give confirmation to the user
			return getResponseMessageText(i18n.core("password_reset_request_message_sent_confirmation"), true);
		}catch(Exception e) {
			// something went wrong
			Debug.logWarning(e, "An unexpected exception was encountered attempting to create a password reset request or to send its email message");
			// Exceptions from submitting the request are logged, and their message is handled like
			// any other failure response.
			return getResponseMessageText(e.getMessage(), false);
		}
	}
	
	private final String getResponseMessageText(final String message, final boolean success) {
		if(!success)
			Debug.logWarning("Password reset request failed for '"+userNameOrEmailAddress+"': "+message);
		
		// Unless detailed messages are allowed, every outcome gives the same generic text.
		// Failures are also delayed by 1500 ms, so the response does not reveal whether an account
		// exists.
		if(ServerAdmin.getServerDataInterpreter().allowDetailedMessagePasswordRecoveryResponse())
			return message;
		else {
			if(!success)
				ThreadsUtil.tryToSleep(1500L);
			return i18n.core("password_reset_request_message_generic");
		}
	}

}
