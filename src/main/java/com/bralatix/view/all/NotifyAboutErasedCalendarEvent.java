/*
 * Builds and sends an email telling the current user that a calendar entry was erased. The static
 * getQueryString packs the entry's project, record number, start date, all-day flag, title and a
 * userid into URL parameters. generate later reads those parameters back from the request URL,
 * loads the entry, and evaluates the html block of a configurable SDL template into the message
 * body. Evaluating that block can also set global variables for the subject and an optional
 * text/calendar part. The From address and display name come from EmailTransport, with the server
 * digest sender as the fallback address.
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
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.view.listener.notifier.transport.EmailTransport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.internet.MimeUtility;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 *
 * Renders a notification about an erased calendar event from an SDL template
 * and sends it by email to the current user. The event details are passed to
 * this view as URL parameters (see {@link #getQueryString(Entry)}).
 *
 */
public class NotifyAboutErasedCalendarEvent
    extends TractionView
{
    public static final String VIEW_TYPE = "notify_about_erased_calendar_event";

    /**
     * Parameter names shared by getQueryString, which writes them, and generate, which reads them
     * back; renaming one side alone leaves the template without its values.
     */
    private static final String PARAM_NAME_START_DATE_RAW = "startRaw";
    private static final String PARAM_NAME_START_DATE_ALLDAY = "startAllDay";
    private static final String PARAM_NAME_ENTRY_TITLE_TEXT = "titleText";
    private static final String PARAM_NAME_USERID = "userid";

    // fallback template
    private static final String DEFAULT_SDL_TEMPLATE = "com.bralatix.sdl.notify.erasedevent";

    /**
     * Returns null when the entry has no start date, so callers must cope with a missing query
     * string. A LinkedHashMap keeps the parameters in insertion order in the result. The userid
     * value is copied from the current request URL rather than taken from the entry.
     */
    public static final String getQueryString(Entry currentEntry) {
        UTCDisplayDate start = currentEntry.getStandardDate(Entry.STANDARD_DATE_START);
        if (start == null) {
            return null;
        }
        Map<String, String> paramMap = new LinkedHashMap<String, String>();
        GetPutProperty params = SimpleProperties.asGetPutProperty(paramMap);
        SimpleProperties.saveString(params, "proj", currentEntry.getTractionId().getProject().getName());
        SimpleProperties.saveInt(params, "rec", currentEntry.getTractionId().getEntry());
        // Stored under startRaw; generate hands this value to the template as the global variable
        // millis.
        SimpleProperties.saveDate(params, PARAM_NAME_START_DATE_RAW, start.getDate());
        SimpleProperties.saveBoolean(params, PARAM_NAME_START_DATE_ALLDAY, start.isAllDay());
        SimpleProperties.saveString(params, "skin", "simple");
        SimpleProperties.saveString(params, PARAM_NAME_USERID, currentEntry.getContext().getUrl().getParameter("userid"));
        SimpleProperties.saveString(params, PARAM_NAME_ENTRY_TITLE_TEXT, currentEntry.getTitleText());
        return UrlUtil.getQueryString(paramMap);
    }

    /**
     * Builds the Content-Type of the calendar body part, e.g. method CANCEL gives "text/calendar;
     * method=CANCEL; charset=" followed by the internal encoding name. The method is appended as
     * given, with no checking.
     */
    public static final String getMimeType(String calendarMethod) {
        StringBuilder buf = new StringBuilder();
        buf.append("text/calendar; method=");
        buf.append(calendarMethod);
        buf.append("; charset=");
        buf.append(com.bralatix.sdk.util.Encoding.getInternalEncoding());
        return buf.toString();
    }

    public NotifyAboutErasedCalendarEvent(ViewAssembly assembly) {
        super(assembly);
    }

    @Override
    public int getVolumeIndex() {
        return 0;
    }

    /**
     * Recipient, template and message setup all run before the entry is loaded, so configuration
     * problems surface as ConfigurationException. An entry that cannot be read, or a failed send,
     * is only logged and the method returns normally.
     */
    @Override
    public void generate()
        throws IOException
    {

        // unique recipient of this message
        String recipient = context.getPersonal().getPreferences().getPreferredEmail();
        // Only the preferred address is used; a blank one is treated as a configuration error
        // rather than silently skipped.
        if (StringUtils.isBlank(recipient)) {
            throw new ConfigurationException("Cannot send cancelation notification to " + context.getUser() +
                " for " + context.getUrl().getEntry() + " because the user has no preferred email address.");
        }

        // get Traction to render message, scoping for a single recipient
        String messageTemplate = SimpleProperties.loadString(getViewConfiguration(), "sdltemplate", DEFAULT_SDL_TEMPLATE);

        SdlFactory sdl = context.getSdlFactory();

        // The template name comes from the view configuration key sdltemplate, defaulting to
        // DEFAULT_SDL_TEMPLATE; a missing template or one without an html block stops the view.
        CompiledTemplate template = sdl.getCompiledTemplate(messageTemplate);
        if (template == null) {
            throw new ConfigurationException("Unable to find template " + messageTemplate +
                " to generate email message for notification of erased calendar event.");
        }
        Tag bodyBlock = template.getBlock("html");
        if (bodyBlock == null) {
            throw new ConfigurationException("Unable to find the html function in " + messageTemplate +
                " to generate email message for notification of erased calendar event.");
        }

        // This one scope is later read for subject, calendarbody and calendarmethod, so those
        // variables only exist if evaluating the html block sets them.
        Scope scope = sdl.createGlobalScope(template, context, bodyBlock);

        SmtpMessage message;
        try {
            // Mail misconfiguration is rethrown as ConfigurationException, wrapping the original
            // cause.
            message = context.getSdkFactory().createAutomaticallyGeneratedSmtpMessage();
        } catch (MailConfigurationException mce) {
            throw new ConfigurationException(mce);
        }
        String fullname = context.getUser().getFullName();
        if (StringUtils.isNotBlank(fullname)) {
            // With a non-blank full name the recipient becomes a friendly-name address, the name
            // first passed through getSafelyEncodedToken.
            recipient = MailUtil.makeFriendlyNameAddress(recipient, MailUtil.getSafelyEncodedToken(fullname));
        }
        try {
            message.addRecipient(recipient, Message.SupportedRecipientType.TO);
        } catch (AddressException ae) {
            throw new ConfigurationException("Preferred email address for user " + context.getUser() + " (\"" +
                ae.getAddress() + "\") is invalid.\nOriginal Message:  " + ae.getMessage());
        }

        // body
        TractionId id = context.getUrl().getEntry();
        Entry entry;
        try {
            // The entry id comes from the request URL and is loaded with the default journal
            // request; on failure nothing is sent.
            entry = context.getJournal().getEntry(id, context.getDefaultJournalRequest());
        } catch (JournalException | AuthenticationException e) {
            Debug.logWarning(Debug.event, "Failed to notify user.displayname about " + id);
            return;
        }

        // get current entry as parameters to the template
        scope.setCurrentEntry(entry);

        // Start date, all-day flag and title reach the template as the raw URL strings written by
        // getQueryString, not as values re-read from the loaded entry.
        scope.setGlobalVariable("tractionId", id);
        scope.setGlobalVariable("millis", context.getUrl().getParameter(PARAM_NAME_START_DATE_RAW));
        scope.setGlobalVariable("allday", context.getUrl().getParameter(PARAM_NAME_START_DATE_ALLDAY));
        scope.setGlobalVariable("title", context.getUrl().getParameter(PARAM_NAME_ENTRY_TITLE_TEXT));

        // expand
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The block renders into an in-memory buffer, which is then decoded with the internal
        // encoding charset so non-ASCII text comes out intact.
        bodyBlock.eval(scope, context.getSdkFactory().createOutputStream(baos));

        String bodyStr = baos.toString(Encoding.getInternalEncodingCharset());
        message.setBodyHtml(bodyStr);
        // The plain-text alternative is derived from the rendered HTML via the html2text_xf
        // transformer, so both bodies carry the same content.
        String bodyText = Transformer.getTransformer("html2text_xf").transform(bodyStr);
        message.setBodyText(bodyText);

        // include calendar part if available
        String calendarBody = scope.getGlobalVariable("calendarbody", String.class);
        String subject = scope.getGlobalVariable("subject", String.class);
        String calendarMethod = scope.getGlobalVariable("calendarmethod", String.class);
        // The calendar part is added only when the template set calendarbody; the Content-Class
        // header marks it as a calendar message.
        if (calendarBody != null) {
            String mime = getMimeType(calendarMethod);
            message.addBodyPart(mime, calendarBody, Collections.singletonMap("Content-Class", "urn:content-classes:calendarmessage"));
        }
        message.setSubject(subject);

        // The erasing user is built from the userid URL parameter and drives both the sender
        // address and display name; the event parameter is read from the URL as given.
        User erasingUser = context.getSdkFactory().createUser(SimpleProperties.loadInt(context.getUrl(), "userid"));
        String sender = getSenderAddress(id, context.getUrl().getParameter("event"), erasingUser);
        String friendlySenderName = getSenderFriendlyName(id, erasingUser);
        if (friendlySenderName != null) {
            // The display name is MIME-encoded as UTF-8 for the header; a null encoding argument
            // lets JavaMail choose between B and Q encoding.
            sender = MailUtil.makeFriendlyNameAddress(sender, MimeUtility.encodeText(friendlySenderName, "UTF-8", null));
        }
        try {
            message.setFrom(sender);
        } catch (AddressException ae) {
            throw new ConfigurationException("Sender email address for notification of erased calendar event (\"" +
                ae.getAddress() + "\") is invalid.\nOriginal Message:  " + ae.getMessage());
        }
        try {
            message.send();
        } catch (MessagingException e) {
            Debug.logError(e, "Failed to send notice of event cancellation");
        }

    }

    /**
     * Asks EmailTransport for a server-configured sender for this event and user, passing the
     * default sender as fallback, then rejects a blank result through testForDefault.
     */
    protected String getSenderAddress(TractionId id, String event, User erasingUser) throws ConfigurationException {
        // sender configured on the server, falling back to the default sender address
        return testForDefault(EmailTransport.getServerConfiguredSenderAddress(context, event, erasingUser, getDefaultSenderAddress()));
    }

    /**
     * Display name from EmailTransport for the erasing user and the entry's project; when it is
     * null the bare sender address is used.
     */
    protected String getSenderFriendlyName(TractionId id, User erasingUser) {
        return EmailTransport.getSenderFriendlyName(context, erasingUser, id.getProject());
    }

    /**
     * Throws ConfigurationException for a null or blank address; otherwise returns it unchanged.
     */
    protected final String testForDefault(String address)
        throws ConfigurationException
    {
        if (StringUtils.isBlank(address)) {
            throw new ConfigurationException("Unable to use '" + address + "' " +
                "as From address for notification of erased calendar event.");
        }
        return address;
    }

    /**
     * Takes only the raw address part of the server's digest sender, dropping any friendly name.
     */
    protected String getDefaultSenderAddress() {
        return MailUtil.getRawAddressFromFriendlyEncoding(ServerAdmin.getServerDataInterpreter().getDigestSender());
    }


}
