/*
 * Boolean tag that builds a mail message from its attributes and sends it when evaluated, becoming
 * true after a successful send. getMessage collects every attribute through the overridable
 * getters, picks a personal or regular SMTP message, applies the subject rules, adds recipients
 * and sets an HTML or plain-text body. handleMessage then decides what to do with the message. Any
 * exception from building or sending makes the tag false and stores its text in email.error.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

public class Email extends BooleanScopeTag {
    public Email(Configuration config) {
        super(config);
    }

    private static final String EMAIL_ERROR = "email.error";
    private static final String ATTR_PERSONAL = "personal";
    private static final String ATTR_FROM = "from";
    private static final String ATTR_TO = "to";
    private static final String ATTR_CC = "cc";
    private static final String ATTR_BCC = "bcc";
    private static final String ATTR_SUBJECT = "subject";
    private static final String ATTR_SUBJECT_TEXT = "subjectText";
    private static final String ATTR_BODY = "body";
    private static final String ATTR_IS_PLAIN_TEXT = "text";

    @Override
    public boolean isTrue(final Scope scope) {
        // Every evaluation sends a new message, since isTrue both builds and dispatches it.
        try {
            final Message message = getMessage(scope);
            Debug.sdltag.println("[Email Tag] Sending message ", message);
            return handleMessage(scope, message);
        } catch (final Exception e) {
            // e.toString() gives the exception class name followed by its message, if any.
            scope.setVariable(EMAIL_ERROR, e.toString());
            e.printStackTrace(Debug.sdl);
        }

        return false;
    }

    private final Message getMessage(final Scope scope)
        throws AuthenticationException, MailConfigurationException, AddressException {
        final String from = getFrom(scope);
        final String to = getTo(scope);
        final String cc = getCc(scope);
        final String bcc = getBcc(scope);
        final String subject = getSubject(scope);
        final String subjectText = getSubjectText(scope);
        final String body = getBody(scope);
        final boolean isPlainText = getIsPlainText(scope);

        final Message message;
        // The personal attribute is read directly and converted with a false default, so a missing
        // attribute selects the regular SMTP message.
        if (getIsPersonalMessage(scope))
            message = scope.getContext().getSdkFactory().createPersonalSmtpMessage(scope.getContext());
        else
            message = scope.getContext().getSdkFactory().createSmtpMessage(scope.getContext());

        // subject takes precedence over subjectText, which is used only when subject is null; with
        // neither set, the literal No subject is used.
        if (null == subject && null == subjectText)
            message.setSubject("No subject");
        else if (null == subject)
            message.setSubjectText(subjectText);
        else // use subject
            message.setSubject(subject);

        // recipient types: 1 = to, 2 = cc, 3 = bcc
        if (from != null && !from.equals("")) message.addFrom(from);
        // Null or empty addresses are skipped, so a message can reach send with no recipients at
        // all.
        if (to != null && !to.equals("")) message.addRecipients(to, 1);
        if (cc != null && !cc.equals("")) message.addRecipients(cc, 2);
        if (bcc != null && !bcc.equals("")) message.addRecipients(bcc, 3);

        // The text attribute defaults to false, so bodies are sent as HTML unless text is true.
        if (!isPlainText)
            message.setBodyHtml(body);
        else
            message.setBodyText(body);

        return message;
    }

    @SuppressWarnings("static-method")
    protected boolean handleMessage(final Scope scope, final Message message) throws MessagingException, IOException {
        message.send();
        return true;
    }

    @SuppressWarnings("static-method")
    protected String getFrom(final Scope scope) {
        // When from is not given, the current user's preferred email becomes the sender.
        final String ret = SimpleProperties.loadString(getAttributesAsGetProperty(this, scope),
                                                       ATTR_FROM,
                                                       scope.getContext().getUser().getPreferredEmail());
        return ret;
    }

    @SuppressWarnings("static-method")
    protected String getTo(final Scope scope) {
        final String ret = SimpleProperties.loadString(getAttributesAsGetProperty(this, scope), ATTR_TO, null);
        return ret;
    }

    @SuppressWarnings("static-method")
    protected String getCc(final Scope scope) {
        final String ret = SimpleProperties.loadString(getAttributesAsGetProperty(this, scope), ATTR_CC, null);
        return ret;
    }

    @SuppressWarnings("static-method")
    protected String getBcc(final Scope scope) {
        final String ret = SimpleProperties.loadString(getAttributesAsGetProperty(this, scope), ATTR_BCC, null);
        return ret;
    }

    @SuppressWarnings("static-method")
    protected String getSubject(final Scope scope) {
        final String ret = SimpleProperties.loadString(getAttributesAsGetProperty(this, scope), ATTR_SUBJECT, null);
        return ret;
    }

    @SuppressWarnings("static-method")
    protected String getSubjectText(final Scope scope) {
        final String ret = SimpleProperties.loadString(getAttributesAsGetProperty(this, scope), ATTR_SUBJECT_TEXT, null);
        return ret;
    }

    @SuppressWarnings("static-method")
    protected String getBody(final Scope scope) {
        // The body defaults to an empty string, unlike the recipient and subject getters, which
        // default to null.
        final String ret = SimpleProperties.loadString(getAttributesAsGetProperty(this, scope), ATTR_BODY, "");
        return ret;
    }

    @SuppressWarnings("static-method")
    protected boolean getIsPlainText(final Scope scope) {
        final boolean ret = SimpleProperties.loadBoolean(getAttributesAsGetProperty(this, scope), ATTR_IS_PLAIN_TEXT, false);
        return ret;
    }

    @SuppressWarnings("static-method")
    protected boolean getIsPersonalMessage(final Scope scope) {
        // Unlike the other getters, this reads the single attribute value rather than the
        // attribute property view.
        final boolean ret = NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_PERSONAL, scope, null), false);
        return ret;
    }
}
