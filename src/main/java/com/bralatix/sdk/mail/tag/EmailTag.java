/*
 * Sends an email from a template tag: isTrue first calls the onBeforeSetUpMessage hook, then
 * getMessage builds an SmtpMessage from the tag's attributes through overridable getters, and
 * handleMessage acts on it and supplies the result. An AuthenticationException goes to
 * defaultOnDenied; any other exception is stored as email.error in the scope and logged. In both
 * failure cases the tag evaluates to false.
 */
package com.bralatix.sdk.mail.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

public class EmailTag extends BooleanScopeTag {

    /**
     * Scope variable that receives the failing exception's toString, so a template can show why
     * the message was not built or sent.
     */
    protected static final String EMAIL_ERROR = "email.error";

    /**
     * The name of the attribute that selects a personal {@link SmtpMessage} instead of an
     * automatically generated one. False by default.
     */
    protected static final String ATTR_PERSONAL = "personal";

    protected static final String ATTR_FROM = "from";
    protected static final String ATTR_TO = "to";
    protected static final String ATTR_CC = "cc";
    protected static final String ATTR_BCC = "bcc";
    protected static final String ATTR_REPLY_TO = "reply_to";
    protected static final String ATTR_SUBJECT = "subject";
    protected static final String ATTR_BODY = "body";
    protected static final String ATTR_IS_PLAIN_TEXT = "text";

    public EmailTag(Configuration config) {
        super(config);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        try {
            onBeforeSetUpMessage(scope);

            SmtpMessage message = getMessage(scope);

            return handleMessage(scope, message);
        }
        catch (AuthenticationException e) {
            defaultOnDenied(scope, e);
        } catch (Exception e) {
            scope.setVariable(EMAIL_ERROR, e.toString());
            Debug.logError(e, "Failed to send the email message");
        }

        return false;
    }

    /**
     * Called before the message is built.
     *
     * @param scope
     * @throws AuthenticationException Should be thrown if the current user is
     *         not allowed to do email operations.
     */
    protected void onBeforeSetUpMessage(Scope scope)
            throws AuthenticationException {
        // to be implemented by subclasses
    }

    /**
     * Reads every attribute before creating the message, then applies only the non-blank ones, so
     * a missing or whitespace-only from, to, cc, bcc or reply_to leaves that field untouched on
     * the message.
     */
    private final SmtpMessage getMessage(Scope scope)
            throws AuthenticationException, AddressException {

        String from = getFrom(scope);
        String to = getTo(scope);
        String cc = getCc(scope);
        String bcc = getBcc(scope);
        String replyTo = getReplyTo(scope);

        // Null, empty and whitespace-only subjects all become No subject; for example a subject of
        // three spaces is replaced.
        String subject = StringUtils.defaultIfBlank(getSubject(scope), "No subject");
        String body = getBody(scope);
        boolean isPlainText = getIsPlainText(scope);

        boolean personal = isPersonal(scope);

        SmtpMessage message;

        // personal=true takes a personal message from the factory; otherwise, including when the
        // attribute is absent, an automatically generated one.
        if (personal) {
            message =  scope.getContext().getSdkFactory().createPersonalSmtpMessage();
        }
        else {
            message =  scope.getContext().getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
        }

        message.setSubject(subject);
        // A custom from address is still applied, but each use logs a warning that it may stop the
        // message from being sent.
        if (StringUtils.isNotBlank(from)) {
            Debug.logWarning(Debug.sdl,
                    new MessageException("Custom from address '" + from + "' is being used."),
                    "<email> SDL tag: this may prevent the message from being sent");
            message.setFrom(from);
        }

        if (StringUtils.isNotBlank(to)) {
            message.addRecipients(to, Message.SupportedRecipientType.TO);
        }

        if (StringUtils.isNotBlank(cc)) {
            message.addRecipients(cc, Message.SupportedRecipientType.CC);
        }

        if (StringUtils.isNotBlank(bcc)) {
            message.addRecipients(bcc, Message.SupportedRecipientType.BCC);
        }

        if (StringUtils.isNotBlank(replyTo)) {
            message.setReplyTo(replyTo);
        }

        // The text attribute defaults to false, so the body is set as HTML unless text is true; an
        // absent body arrives as an empty string, not null.
        if (!isPlainText) {
            message.setBodyHtml(body);
        }
        else {
            message.setBodyText(body);
        }

        return message;
    }

    /**
     * Sends the built message and returns true; subclasses may override this, and whatever it
     * returns becomes the tag's result. A MessagingException thrown here is caught in isTrue,
     * which records it in email.error and returns false.
     */
    protected boolean handleMessage(Scope scope, SmtpMessage message) throws MessagingException {
        Debug.sdltag.println("[Email Tag] Sending message ", message);
        message.send();
        return true;
    }

    /**
     * The address getters return null when the attribute is absent; getMessage treats null and
     * blank alike and skips the field.
     */
    protected String getFrom(Scope scope) {
        return SimpleProperties.loadString(
                getAttributesAsGetProperty(scope),
                ATTR_FROM,
                null);
    }

    protected String getTo(Scope scope) {
        return SimpleProperties.loadString(
                getAttributesAsGetProperty(scope),
                ATTR_TO,
                null);
    }

    protected String getCc(Scope scope) {
        return SimpleProperties.loadString(
                getAttributesAsGetProperty(scope),
                ATTR_CC,
                null);
    }

    protected String getBcc(Scope scope) {
        return SimpleProperties.loadString(
                getAttributesAsGetProperty(scope),
                ATTR_BCC,
                null);
    }

    protected String getReplyTo(Scope scope) {
        return SimpleProperties.loadString(
                getAttributesAsGetProperty(scope),
                ATTR_REPLY_TO,
                null);
    }

    protected String getSubject(Scope scope) {
        return SimpleProperties.loadString(
                getAttributesAsGetProperty(scope),
                ATTR_SUBJECT,
                null);
    }

    protected String getBody(Scope scope) {
        return SimpleProperties.loadString(
                getAttributesAsGetProperty(scope),
                ATTR_BODY,
                "");
    }

    protected boolean getIsPlainText(Scope scope) {
        return SimpleProperties.loadBoolean(
                getAttributesAsGetProperty(scope),
                ATTR_IS_PLAIN_TEXT,
                false);
    }

    /**
     * Unlike the other getters, reads the raw attribute value and converts it with
     * stringToBoolean, giving false when the attribute is missing.
     */
    protected boolean isPersonal(Scope scope) {
        return NativeTypeConversion.stringToBoolean(
                getAttributeValue(ATTR_PERSONAL, scope, null),
                false);
    }

}
