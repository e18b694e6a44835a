/*
 * Handles one-time-password login requests as an admin dialog that takes its input from URL
 * parameters. init reads the email, op, remember and user parameters. ensureReadyToDisplay ends
 * the view with a message when password recovery is turned off. display sends op=sendotp to
 * sendOtp and otherwise draws the parent dialog. sendOtp finds the account by user name or by a
 * directory email search, then submits the request, and most outcomes pass through
 * getResponseMessageText, which may hide details and delay failures.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;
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

public final class OTPRequestView extends AdminDialog
{
	private User_ user = null;
    /**
     * Raw "email" parameter, which sendOtp treats as a user name first and as an email address if
     * no user matches.
     */
    private String userNameOrEmailAddress = null;
    private String operation = null;
    @SuppressWarnings("unused")
	private boolean rememberMe = false;
	/**
	 * Collects messages joined with "<br>" and is published to the page scope under "error" by
	 * modifyScopeOther.
	 */
	private String error = null;
	private boolean fatalError = false;
	
    //  http://localhost/otp/?op=sendotp&email=xxx&user=admin
    private static final String USERNAME = "user";

	@Override
	protected final void init(Context ctx) 
	{
		super.init(ctx);
		
		CTractionUrl url = ctx.getUrl();
		userNameOrEmailAddress = SimpleProperties.loadString(url, "email");
        operation = SimpleProperties.loadString(url, "op");
        rememberMe = SimpleProperties.loadBoolean(url, "remember");
		user = Engine.atoms.getUser(SimpleProperties.loadString(url,USERNAME));	
	}

    @Override
    protected void ensureReadyToDisplay() throws IOException, MessageException 
    {
        // ViewCompleteException stops the view after the message is written, so display never
        // runs; for non-XMLHTTP requests sendMessageResponse throws MessageException before that
        // point.
        if (!ServerAdmin.getServerDataInterpreter().getAllowPasswordRecovery())
        {
            sendMessageResponse(context.getResponse().getWriter(), i18n.core("password_reset_request_message_disabled"));
            throw new ViewCompleteException();
        }
    }

    //  Plain text for XMLHTTP requests, otherwise a message page via MessageException.
    private final void sendMessageResponse(PrintWriter out, String msg) throws MessageException 
    {
        // A missing or unparseable header defaults to false, so only requests that set the header
        // to true get a plain-text reply.
        if (NativeTypeConversion.stringToBoolean(context.getRequest().getHeader("X-Traction-XMLHTTP"), false))
        {
            out.println(msg);
        } 
        else
        {
            throw new MessageException(msg);
        }
    }

	@Override
	protected final void display(PrintWriter out) throws IOException 
	{
        // Any other op value, including none, falls back to the standard dialog page.
        if ("sendotp".equals(operation))
        {
            sendMessageResponse(out, sendOtp());
        }
        else
        {
            super.display(out);
        }
    }

	@Override
	protected final void process(String trigger) throws IOException 
	{

	}
	
	@Override
	protected final void modifyScopeOther(Scope scope) 
	{
		super.modifyScopeOther(scope);
		
		scope.setVariable("error", error);
		SimpleProperties.saveBoolean(scope, "fatalError", fatalError);
	}

	@Override 
    protected final AdminType getAdminType() 
    {	
        return AdminType.NONE;
    }	
	
	private final void reportFatalError(Exception e)
	{
		fatalError = true;
		
		reportError(e.getMessage());
	}
	
	private final void reportError(String e)
	{
		// Example: reportError("a") and then reportError("b") leaves error as "a<br>b".
		if(error == null)
            error = e;
		else
        {
            error += "<br>";
            error += e;
        }
	}	
	
    /**
     * Submits a one-time login request for the user identified by name or email address.
     * @return Message indicating what happened as a result of trying to send the request.
     */
	private final String sendOtp()
    {
        try
        {
            // A browser id failure returns its message directly, skipping getResponseMessageText,
            // so it is neither logged nor replaced by the generic text.
            ctx().verifyBrowserIdX();
        }
        catch (MessageException e)
        {
            return e.getMessage();
        }
       
        // Blank input throws rather than returning text, so it bypasses sendMessageResponse even
        // for XMLHTTP requests.
        if (StringUtils.isBlank(userNameOrEmailAddress)) 
        {
            throw new MessageException("No user name or email address was specified.");
        }

        User_ user = (User_)Engine.atoms.getUser(userNameOrEmailAddress);
        final String emailAddress;
        // A user found by name is passed with a null address; otherwise the input is treated as
        // the address and passed along with the matched user.
        if (user.isValid())
        {
            
           emailAddress = null; 
        }
        else
        {
           emailAddress = userNameOrEmailAddress; 
           
           final Iterator<? extends User_> matches = 
                   UserLookup.getUsersFromDirectoryEmailFind(userNameOrEmailAddress).iterator();
           if (!matches.hasNext())
           {
               // The email wording is used only when "@" appears after the first character, so
               // "bob@x" gets the email message while "@bob" and "bob" get the username message.
               if (userNameOrEmailAddress.indexOf("@") > 0)
               {
                   return getResponseMessageText(i18n.core("password_reset_request_message_send_error_no_such_email"), false);
               }
               else
               {
                   return getResponseMessageText(i18n.core("password_reset_request_message_send_error_no_such_username"), false);
               }
           }
           
           user = (User_)matches.next();
           // A second directory match makes the request fail, so an ambiguous address never picks
           // one account arbitrarily.
           if (matches.hasNext())
           {
               if (userNameOrEmailAddress.indexOf("@") > 0)
               {
                   return 
                           getResponseMessageText(
                                   i18n.core("password_reset_request_message_send_error_too_many_matches_email"), 
                                   false);
               }
               else
               {
                   return 
                           getResponseMessageText(
                                   i18n.core("password_reset_request_message_send_error_too_many_matches_username"), 
                                   false);
               }
           }
        }
        
        try
        {
        	// Errors from creating or submitting the request are caught, and their exception
        	// message goes through getResponseMessageText as a failure.
        	context.getSdkFactory().createOtpLoginRequest(context, user, emailAddress).submit();
            return 
                    getResponseMessageText(
                            i18n.core("password_reset_request_message_sent_confirmation"),
                            true);
        }
        catch (Exception e)
        {
            Debug.logWarning(
                    e,
                    "An unexpected exception was encountered attempting to create a password reset request or to send its email message");
            // Failures from creating or submitting the request are handled like any other
            // failure response.
            return getResponseMessageText(e.getMessage(), false);
        }
    }
	
    /**
     * Get the possibly suppressed response message we show in public to originators of password recovery attempts.
     */
    private final String getResponseMessageText(final String message, boolean worked)
    {
        if (!worked)
        {
            // Failures are logged with the raw input and the detailed message before any hiding,
            // so the server log keeps the specifics.
            Debug.logWarning("Password reset request failed for '" + userNameOrEmailAddress + "': " + message);
        }
        // When detailed responses are allowed, the message is returned unchanged and with no
        // delay.
        if (ServerAdmin.getServerDataInterpreter().allowDetailedMessagePasswordRecoveryResponse())
        {
            return message;
        }
        if (!worked)
        {
            // Otherwise a failure waits 1.5 seconds and then returns the same generic text as a
            // success, so the reply does not show whether the input matched an account.
            ThreadsUtil.tryToSleep(1500);
        }
        return i18n.core("password_reset_request_message_generic");
    }
}
