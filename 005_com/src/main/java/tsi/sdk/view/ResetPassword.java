package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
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
 * User password reset view.
 *
 *
 */
public final class ResetPassword extends AdminDialog {

    private String userName = null;

    private User_ user = null;

    private String newPassword = null;

    private String verifyPassword = null;

    private String userNameOrEmailAddress = null;

    private String operation = null;

    private boolean rememberme = false;

    private String error = null;

    private boolean fatalError = false;

    private String key = null;

    /**
     * Request parameter name for the user; init reads the same literal.
     */
    private static final String USERNAME = "user";

    @Override
    protected final void init( Context context ) {
        super.init(context);

        final CTractionUrl url = context.getUrl();
        newPassword = SimpleProperties.loadString(url,
                "newpassword", null);
        verifyPassword = SimpleProperties.loadString(url,
                "verifypassword",
                null);
        userNameOrEmailAddress = SimpleProperties.loadString(url,
                "email", null);
        operation = SimpleProperties.loadString(url,
                "op", null);
        userName = SimpleProperties.loadString(url, "user", null);
        rememberme = SimpleProperties.loadBoolean(url,
                "remember", false);
        key = SimpleProperties.loadString(url,
                "key", null);

        // Runs even when no user parameter was given, so user may refer to an invalid account.
        user = Engine.atoms.getUser(userName);
    }

    @Override
    protected void ensureReadyToDisplay() throws IOException, MessageException {
        // Checked before any display, so no reset form or request is served while recovery is
        // disabled.
        if (!ServerAdmin.getServerDataInterpreter().getAllowPasswordRecovery()) {
            //Password reset request system disabled by admin.
            sendMessageResponse(context.getResponse().getWriter(), i18n.core("password_reset_request_message_disabled"));
            // Only reached on the XMLHTTP path; otherwise sendMessageResponse has already thrown.
            throw new ViewCompleteException();
        }

    }

    /**
     * Writes the message out directly for XMLHTTP requests; otherwise throws it as a MessageException.
     */
    private final void sendMessageResponse(PrintWriter out, String message) throws MessageException {
        // Ajax callers get plain text written to the response; all others get a MessageException
        // shown by the framework.
        if ( NativeTypeConversion.stringToBoolean(
                context.getRequest().getHeader( "X-Traction-XMLHTTP" ),
                false )) {
            out.println(message);
        } else {
            throw new MessageException( message );
        }
    }

    @Override
    protected final void display( PrintWriter out ) throws IOException {
        // op=sendpassword answers with a single message instead of the dialog.
        if ("sendpassword".equals(operation)) {
            sendMessageResponse(out, sendPassword()); // returns a message to the caller
        } else {
            super.display( out );
        }
    }

    @Override
    protected final void process( String trigger ) throws IOException {
        if ("Apply".equals(trigger)) {
            applyChanges();
        }
    }

    @Override
    protected final void modifyScopeOther( Scope scope ) {
        super.modifyScopeOther(scope);

        scope.setVariable("error", error);

        // add in password requirements for templates to include.
        scope.setVariable("requirements", ServerAdmin.getServerDataInterpreter().getPasswordRules().getDescriptions(user));

        SimpleProperties.saveBoolean(scope, "fatalError", fatalError);
    }

    @Override
    protected final AdminType getAdminType() {
        return AdminType.NONE;
    }

    /**
     * A fatal error also sets the flag passed to the template as "fatalError".
     */
    private final void reportFatalError( Exception e ) {
        fatalError = true;
        reportError(e.getMessage());
    }

    /**
     * Messages pile up joined by "<br>", so the first error is kept and later ones follow.
     */
    private final void reportError( String e ) {
        if (error == null) {
            error = e;
        } else {
            error += "<br>";
            error += e;
        }
    }

    // true if we succeeded and the view should complete...
    private final boolean changePassword()
            throws MessageException {

        // Throws instead of reporting, so an unknown or unnamed account ends the request.
        if (!user.isNamedAccount()) {
            throw new MessageException(i18n.core("password_reset_error_unrecognized_user", new String[]{userName}));
        }
        // Mismatch is recoverable: the form is shown again with the message.
        if (!newPassword.equals(verifyPassword)) {
            reportError(i18n.core("password_error_message_confirmation_mismatch"));
            return false;
        }
        try {
            PasswordResetOperation reset =
                    context.getSdkFactory().createPasswordResetOperation(context, user, key);
            reset.setPassword(newPassword,
                    rememberme ? PasswordResetOperation.LoginType.RememberMe : PasswordResetOperation.LoginType.Session);
            reset.submit();
            return true;
        } catch (IllegalPasswordException e) {
            reportError(e.getMessage());
        } catch (InvalidPasswordResetRequestException | UnsupportedOperationException e) {
            reportFatalError(e);
        } catch (SettingsChangeException e) {
            throw new TractionRuntimeException(e);
        } catch (AuthenticationException e) {
            // Authentication failure turns into a login prompt and the view ends.
            TractionSecurityException.sendLoginPrompt(e, context);
            throw new ViewCompleteException();
        }
        return false;
    }

    /**
     * This called to process the "op=sendpassword" to request a password reset (link).  Success or failure will both
     * generate a "message" response as per the wispserver style for ajax messages - these will be displayed on the /login
     * page if an ajax call is used.
     */
    private final String sendPassword() {

        // Always check to avoid form-based poisoning; regardless of if an ajax call causes a forwarded request w/ a BROWSERIDX
        try {
            ctx().verifyBrowserIdX();
        } catch (MessageException e) {
            // A message-based error response!
            return e.getMessage();
        }

        if (StringUtils.isBlank(userNameOrEmailAddress)) {
            // Thrown, not returned, unlike the other failures in this method.
            throw new MessageException("No user name or email address was specified.");
        }

        User_ user;
        final String emailAddress;

        // First assume its a username...
        user = Engine.atoms.getUser(userNameOrEmailAddress);

        // A valid username leaves emailAddress null; otherwise the input is treated as an email
        // address.
        if (user.isValid()) {
            emailAddress = null;
        } else {
            // We will create a one time password specific to an email address.
            emailAddress = userNameOrEmailAddress;

            // Look the users up through the directory email find; exactly one match is required.
            final Iterator<? extends User_> matches = UserLookup.getUsersFromDirectoryEmailFind(userNameOrEmailAddress).iterator();
            if (!matches.hasNext()) {
                // Only picks the wording: "@" after the first character counts as an email.
                if (userNameOrEmailAddress.indexOf("@") > 0) {
                    // no such email
                    return getResponseMessageText(i18n.core("password_reset_request_message_send_error_no_such_email"), false);
                } else {
                    // no such username
                    return getResponseMessageText(i18n.core("password_reset_request_message_send_error_no_such_username"), false);
                }
            } else {
                final User_ one = matches.next();
                // More than one match is refused rather than guessing which account to reset.
                if (matches.hasNext()) {
                    if (userNameOrEmailAddress.indexOf("@") > 0) {
                        // multiple email addresses match
                        return getResponseMessageText(i18n.core("password_reset_request_message_send_error_too_many_matches_email"), false);
                    } else {
                        // username not unique
                        return getResponseMessageText(i18n.core("password_reset_request_message_send_error_too_many_matches_username"), false);
                    }
                } else {
                    user = one;
                }
            }
        }

        try {
            context.getSdkFactory().createPasswordResetRequest(context, user, emailAddress).submit();
            return getResponseMessageText(i18n.core("password_reset_request_message_sent_confirmation"), true);
        } catch (Exception e) {
            Debug.logWarning(e, "An unexpected exception was encountered attempting to create a password reset request or to send its email message");
            // The exception text is handled like any other failure response.
            return getResponseMessageText(e.getMessage(), false);
        }        
    }

    private final String getResponseMessageText(String message, boolean success) {
        if (!success) Debug.logWarning(
                "Password reset request failed for '" + userNameOrEmailAddress + "': " + message);

        // With detailed responses enabled, failures return at once, without the delay.
        if (ServerAdmin.getServerDataInterpreter().allowDetailedMessagePasswordRecoveryResponse()) {
            return message;
        }

        if (!success) ThreadsUtil.tryToSleep(1500); // delay failed responses so timing reveals less about accounts

        // Success and failure then give the same text, so the reply does not reveal whether an
        // account exists.
        return i18n.core("password_reset_request_message_generic");
    }

    private final void applyChanges() throws IOException {

        ctx().verifyBrowserIdX();
        // Cleared before the change so a failed attempt does not warn about unsaved edits.
        isDirty = false; // mark not dirty so we don't plague about losing changes

        if (changePassword()) {
            // A successful reset leaves the dialog for the site root.
            context.getResponse().sendRedirect("/", false);
            throw new ViewCompleteException();
        }
    }
}
