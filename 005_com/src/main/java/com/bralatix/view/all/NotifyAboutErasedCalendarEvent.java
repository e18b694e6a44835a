/*
 * Builds and sends an email telling the current user that a calendar entry was erased.
 * getQueryString runs while the entry still exists: it packs its project, record number, raw start
 * date, all-day flag, title and the requesting userid into URL parameters. generate later reads
 * those same parameters back from its own URL. generate evaluates the "html" block of an SDL
 * template to get the HTML body and derives a plain-text body from it. It then reads subject and
 * calendar data that the template stored in scope globals during evaluation, sets a sender from
 * server configuration and sends the message.
 */
package com.bralatix.view.all;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.view.listener.notifier.transport.EmailTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public class NotifyAboutErasedCalendarEvent extends TractionView {

    public final static String VIEW_TYPE = "notify_about_erased_calendar_event";

/// Standard Parameter Names

    private final static String PARAM_NAME_START_DATE_RAW = "startRaw";
    /**
     * These parameter names are written by getQueryString and read back by generate, so both sides
     * must use the same constants.
     */
    private final static String PARAM_NAME_START_DATE_ALLDAY = "startAllDay";
    private final static String PARAM_NAME_ENTRY_TITLE_TEXT = "titleText";
    private final static String PARAM_NAME_USERID = "userid";

    /**
     * Returns null when the entry has no standard start date, so no notification URL exists for
     * entries without a start.
     */
    public static final String getQueryString(
        Entry currentEntry)
    {
        UTCDisplayDate start = currentEntry.getStandardDate(Entry.STANDARD_DATE_START);

        if (start == null) {
            return null;
        }

        // LinkedHashMap keeps insertion order, so the query string lists the parameters in the
        // order they are saved below.
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        // The save calls below go through this wrapper, and the query string is then built from
        // paramMap itself.
        GetPutProperty params = SimpleProperties.asGetPutProperty(paramMap);

        SimpleProperties.saveString(params, "proj",
            currentEntry.getTractionId().getProject().getName());
        SimpleProperties.saveInt(params, "rec",
            currentEntry.getTractionId().getEntry());
        SimpleProperties.saveDate(params,
            PARAM_NAME_START_DATE_RAW, start.getDate());
        SimpleProperties.saveBoolean(params,
            PARAM_NAME_START_DATE_ALLDAY, start.isAllDay());
        SimpleProperties.saveString(params, "skin", "simple");

        // The userid comes from the current request's URL, not from the entry; generate loads it
        // as an int to build the erasing user that decides the sender.
        SimpleProperties.saveString(params, PARAM_NAME_USERID,
            currentEntry.getContext().getUrl().getParameter(PARAM_NAME_USERID));

        // The title is carried in the URL so the template gets the erased event's title from the
        // "title" global rather than from the entry.
        SimpleProperties.saveString(params, PARAM_NAME_ENTRY_TITLE_TEXT,
            currentEntry.getTitleText());

        return UrlUtil.getQueryString(paramMap);

    }

    /**
     * Used when the view configuration has no "sdltemplate" value.
     */
    private static final String DEFAULT_SDL_TEMPLATE =
        "com.bralatix.sdl.notify.erasedevent";

    /**
     * For example, with calendarMethod "CANCEL" the result is "text/calendar; method=CANCEL;
     * charset=" followed by the internal encoding name.
     */
    public static final String getMimeType(String calendarMethod) {
        return "text/calendar; method=" + calendarMethod + "; charset=" +
            Encoding.getInternalEncoding();
    }

    public int getVolumeIndex() {
        return 0;
    }

    public void generate() throws IOException {

        String recipient =
            context.getPersonal().getPreferences().getPreferredEmail();
        // A blank preferred email stops generation before any template or mail object is created.
        if (StringUtils.isBlank(recipient))
            throw new ConfigurationException("Cannot send " +
                    "cancelation notification to " + context.getUser() +
                    " for " + context.getUrl().getEntry() + " because " +
                    "the user has no preferred email address.");

        // The template name can be overridden per view with the "sdltemplate" configuration key.
        String messageTemplate = SimpleProperties.loadString(viewConfiguration(),
                "sdltemplate", DEFAULT_SDL_TEMPLATE);

        // Set up the template for message generation

        SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate(messageTemplate);

        if (template == null) {
            throw new ConfigurationException("Unable to find template "
                + messageTemplate
                + " to generate email message for notification of erased calendar event.");
        }

        // The "html" block produces the HTML body, and evaluating it is also what sets the subject
        // and calendar globals read further down.
        Tag bodyBlock = template.getBlock(sdl, "html");

        if (bodyBlock == null) {
            throw new ConfigurationException("Unable to find the html function in " +
                messageTemplate +
                " to generate email message for notification of erased calendar event.");
        }

        Scope scope = sdl.createScope(template, context, bodyBlock);

        // create the smtp message object

        SmtpMessage message;
        // Mail setup failures are rethrown as ConfigurationException, so callers see one failure
        // type for all configuration problems here.
        try {
            message = context.getSdkFactory().
                createAutomaticallyGeneratedSmtpMessage(context);
        } catch (MailConfigurationException mce) {
            throw new ConfigurationException(mce);
        }

        // Create the user with the friendly name - and set the
        // recipient email address (which might be the same if they
        // have no full name)

        String fullname =
            context.getUser().getFullName();
        // With a blank full name the recipient stays a bare address; otherwise the encoded full
        // name is added as the display name.
        if (StringUtils.isNotBlank(fullname)) {
            recipient = MailUtil.makeFriendlyNameAddress(recipient,
                MailUtil.getSafelyEncodedToken(fullname));
        }

        try {
            message.addRecipient(recipient, Message.SupportedRecipientType.TO);
        }

        catch (AddressException ae) {

            /* The email address is probably bogus */
            throw new ConfigurationException("Preferred email address for " +
                    "user " + context.getUser() + " (\"" + ae.getAddress() +
                    "\") is invalid.\nOriginal Message:  " + ae.getMessage());

        }

        // Get the entry that was cancelled

        TractionId id = context.getUrl().getEntry();

        Entry entry = null;

        // If the entry cannot be read, a warning is logged and generate returns without sending;
        // the message built so far is dropped.
        try {
            entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
        } catch (JournalException | AuthenticationException e) {
            Debug.logWarning(Debug.event, "Failed to notify user." +
                "displayname about " + id);
            return;
        }

        // The entry must be set on the scope before eval so the template can read it.
        scope.setCurrentEntry(entry);

        // Pass the erased event's id, start and title to the template

        scope.setGlobalVariable("tractionId", id);
        // These globals are the raw URL strings stored by getQueryString, passed on without
        // parsing; an absent parameter gives the template whatever getParameter returns for it.
        scope.setGlobalVariable("millis",
            context.getUrl().getParameter(PARAM_NAME_START_DATE_RAW));
        scope.setGlobalVariable("allday",
            context.getUrl().getParameter(PARAM_NAME_START_DATE_ALLDAY));
        scope.setGlobalVariable("title",
            context.getUrl().getParameter(PARAM_NAME_ENTRY_TITLE_TEXT));

        // Generate the message

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The block writes into the byte buffer through an SDK output stream; the bytes are then
        // decoded with the internal encoding charset.
        bodyBlock.eval(scope, context.getSdkFactory().createOutputStream(baos));

        String bodyStr = new String(baos.toByteArray(),
            Encoding.getInternalEncodingCharset());
        message.setBodyHtml(bodyStr);
        // The plain-text alternative is derived from the generated HTML by the "html2text_xf"
        // transformer, so both bodies carry the same content.
        String bodyText = Transformer.getTransformer(
            "html2text_xf").transform(bodyStr);
        message.setBodyText(bodyText);

        // These globals are read only after eval because the template sets them while it runs; any
        // the template leaves unset come back as null.
        String calendarBody = scope.getGlobalVariable("calendarbody", String.class);
        String subject = scope.getGlobalVariable("subject", String.class);
        String calendarMethod = scope.getGlobalVariable("calendarmethod", String.class);

        // A text/calendar part with a calendar Content-Class header is attached only when the
        // template produced a calendar body.
        if (calendarBody != null) {
            message.addBodyPart(getMimeType(calendarMethod), calendarBody,
                Collections.singletonMap("Content-Class", "urn:content-classes:calendarmessage"));
        }

        message.setSubject(subject);

        // Set the senders email address and friendly name

        User erasingUser =
            context.getSdkFactory().createUser(
                SimpleProperties.loadInt(context.getUrl(), PARAM_NAME_USERID));

        String sender = getSenderAddress(id,
                context.getUrl().getParameter("event"), erasingUser);
        String friendlySenderName = getSenderFriendlyName(id, erasingUser);
        // A non-null friendly name is MIME-encoded as UTF-8 before being joined to the address, so
        // non-ASCII names survive in the From header.
        if (friendlySenderName != null) {
            sender = MailUtil.makeFriendlyNameAddress(sender,
                MimeUtility.encodeText(friendlySenderName, "UTF-8", null) );
        }

        try {
            message.setFrom(sender);
        } catch(AddressException ae) {

            /* The email address might be blank */
            throw new ConfigurationException("Sender email address for " +
                "notification of erased calendar event (\"" + ae.getAddress() +
                "\") is invalid.\nOriginal Message:  " + ae.getMessage());

        }

        // Send the message off

        try {
            // A send failure is only logged, so generate still returns normally.
            message.send();
        } catch (MessagingException e) {
            Debug.logError(e,  "Failed to send notice of event cancellation");
        }
    }

    /**
     * Asks EmailTransport for the server-configured sender for this event and user, passing the
     * digest sender as fallback, then rejects a blank result through testForDefault.
     */
    protected String getSenderAddress(TractionId id,
                                      String event,
                                      User erasingUser)
        throws ConfigurationException
    {
        return testForDefault(EmailTransport.
            getServerConfiguredSenderAddress(context, event,
                erasingUser, getDefaultSenderAddress()));
    }

    /**
     * The friendly name depends on the erasing user and the entry's project; generate skips it
     * when this returns null.
     */
    protected String getSenderFriendlyName(TractionId id,
                                           User erasingUser)
    {
        return EmailTransport.getSenderFriendlyName(context, erasingUser,
            id.getProject());
    }

    /**
     * A null or blank address raises ConfigurationException; any other value is returned
     * unchanged.
     */
    protected final String testForDefault(String address)
        throws ConfigurationException
    {
            /* A blank From address cannot be used */
        if (StringUtils.isBlank(address))
            throw new ConfigurationException("Unable to use '" + address +
                "' as From address for notification of erased calendar event.");
        return address;
    }

    /**
     * The default sender is the server's digest sender, with any friendly-name part stripped to
     * the raw address.
     */
    protected String getDefaultSenderAddress()
    {
        return MailUtil.getRawAddressFromFriendlyEncoding(
            ServerAdmin.getServerDataInterpreter().getDigestSender());
    }

}
