/*
 * Collects the parts of an outgoing email (sender, reply-to, recipients, subject, body
 * alternatives, extra parts and attachments) in fields while the status is READY, and only builds
 * the MIME tree on the wrapped MimeMessage when send or writeTo runs. createInstance chooses the
 * connection factory and default headers from the Type. Every mutator goes through checkReadyX,
 * and send and writeTo move the status away from READY, so each message is built once and sent or
 * written once. prepareMessage runs at most once: flushHeadersImpl copies addresses and subject,
 * then the body, attachments and parts are nested into multiparts. The SMTP transport is opened
 * lazily by readyToSend and shared by getReadyToSend and sendImpl; closing it before a send marks
 * the message ABORTED.
 */
package core.traction.sdk.mail;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterators;
import com.google.common.net.MediaType;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.ConnectedTransport;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.mail.SmtpTransportConnectionFactory;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringSplitUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Header;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;

/**
 * Status, the collected parts and the lazily opened transport are all per-instance mutable state,
 * and no synchronization appears in this class.
 */
public final class MailMessage extends SmtpMessage
{
    /**
     * The boolean each constant passes decides whether prepareMessage adds the X-Traction-Server
     * header; only PERSONAL and BOUNCE_KNOWN pass false. Apart from that, TEST makes
     * createInstance request the factory's test configuration, and every type except PERSONAL gets
     * the automatically-generated headers.
     */
    public static enum Type
    {
        /**
         * For emails which are generated automatically by Traction (test emails, debug mails, forgotten password,
         * invitations, etc).
         * <p>
         * This type of email should not be used for an email which contains arbitrary user input, nor for a personal
         * email where the sender is intentionally sending a message to a recipient. For those use cases, please see
         * {@code PERSONAL}.
         */
        AUTOMATICALLY_GENERATED(true),

        /**
         * For emails which originate from a user sending a message to one or more recipients. This also includes
         * replies to those personal emails.
         */
        PERSONAL(false),

        /**
         * This type of email is similar to {@code AUTOMATICALLY_GENERATED} except that it is only intended for use in
         * sending invitations to new recipients.
         */
        INVITATION(true),

        /**
         * This is a type {@code AUTOMATICALLY_GENERATED} which is being used to provide help (a help call submitted
         * into the help console, for instance).
         */
        HELP(true),

        /**
         * A response to an undeliverable (bounced) email.
         */
        BOUNCE_KNOWN(false),

        /**
         * This is the same as {@code BOUNCE_KNOWN}, for a bounce whose recipient is not known.
         */
        BOUNCE_UNKNOWN(true),

        /**
         * The email generated through "please send a test email". This can use a different configuration.
         */
        TEST(true),
        ;
        /**
         * Read only through canSafelySetXTractionServerHeader.
         */
        private final boolean safeRecipients;

        private Type(boolean safeRecipients)
        {
            this.safeRecipients = safeRecipients;
        }

        /**
         * Returns the constructor flag unchanged; prepareMessage is the caller in this class.
         */
        public final boolean canSafelySetXTractionServerHeader()
        {
            return safeRecipients;
        }
    }

    /**
     * Defers building MIME data until prepareMessage assembles the tree; asString backs
     * getBodyText and getBodyHtml.
     */
    private static interface PartCreator
    {
        /**
         * Wraps a newly built DataSource on every call, so each part added to a multipart gets its
         * own DataHandler.
         */
        default DataHandler getDataHandler()
        {
            return new DataHandler(getDataSource());
        }

        DataSource getDataSource();

        String getFilename();

        String getContentId();

        Map<String, String> getHeaders();

        String asString();
    }

    /**
     * Holds in-memory content together with generated FileData metadata, which supplies the
     * filename, the content type and a random Content-ID.
     */
    private static final class StringPartCreator implements PartCreator
    {
        private final String content;
        private final FileData metadata;
        private final Map<String, String> headers;

        public static final StringPartCreator createPlainTextInstance(String bodyText)
        {
            // The filename becomes "body." followed by the extension MimeTypeManager maps for the
            // type, and the part has no extra headers.
            return createInstance("body", bodyText, MediaType.PLAIN_TEXT_UTF_8.toString(), ImmutableMap.of());
        }

        public static final StringPartCreator createHtmlInstance(String bodyText)
        {
            return createInstance("body", bodyText, MediaType.HTML_UTF_8.toString(), ImmutableMap.of());
        }

        public static final StringPartCreator createInstance(String name, String content, String mimeType,
                Map<String, String> headers)
        {
            return new StringPartCreator(content, createFileData(name, mimeType), headers);
        }

        /**
         * A null name falls back to "body"; for example, name "invite" with a given MIME type
         * gives "invite." plus whatever extension MimeTypeManager returns for that type. Each
         * created instance gets a fresh random UUID as its Content-ID.
         */
        private static final FileData createFileData(String name, String mimeType)
        {
            final String fileName = Objects.toString(name, "body") + "."
                    + MimeTypeManager.getExtFromMimeType(mimeType);
            final FileData metadata = FileData.createFromFileNameAndContentType(fileName, mimeType);
            metadata.setContentId(UUID.randomUUID().toString());
            return metadata;
        }

        private StringPartCreator(String content, FileData metadata, Map<String, String> headers)
        {
            this.content = content;
            this.metadata = metadata;
            this.headers = headers;
        }

        @Override
        public final String toString()
        {
            return "part:{string " + content.length() + "}";
        }

        /**
         * Compares content only, ignoring metadata and headers, so two parts with the same text
         * are equal; hashCode hashes the same field to stay consistent.
         */
        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof StringPartCreator)
            {
                final StringPartCreator otherSource = (StringPartCreator)other;
                if (content.equals(otherSource.content))
                {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(content);
        }

        /**
         * Builds a new DataSource on each call, encoding the content as UTF-8 and labelling it
         * with the metadata's filename and content type.
         */
        @Override
        public final DataSource getDataSource()
        {
            return MailUtil.getDataSource(metadata.getFilename(), content, StandardCharsets.UTF_8,
                    metadata.getContentType());
        }

        @Override
        public final String getFilename()
        {
            return metadata.getFilename();
        }

        @Override
        public final String getContentId()
        {
            return metadata.getContentId();
        }

        @Override
        public final String asString()
        {
            return content;
        }

        /**
         * A null header map is reported as empty so addAllParts and addBodyPart can iterate
         * without checking.
         */
        @Override
        public final Map<String, String> getHeaders()
        {
            if (headers == null)
            {
                return ImmutableMap.of();
            }
            return headers;
        }
    }

    /**
     * Wraps a FileInfo and delegates equality and hashing to it, which lets the attachment sets
     * drop a repeated file and lets addAttachment move a file between the two sets.
     */
    private static final class FileInfoPartCreator implements PartCreator
    {
        private final FileInfo file;

        private FileInfoPartCreator(FileInfo file)
        {
            this.file = file;
        }

        @Override
        public final String toString()
        {
            return "part:{" + file + "}";
        }

        @Override
        public final boolean equals(Object other)
        {
            if (other instanceof FileInfoPartCreator)
            {
                final FileInfoPartCreator otherSource = (FileInfoPartCreator)other;
                if (file.equals(otherSource.file))
                {
                    return true;
                }
                return false;
            }
            return false;
        }

        @Override
        public final int hashCode()
        {
            return Objects.hash(file);
        }

        @Override
        public final DataSource getDataSource()
        {
            return MailUtil.getDataSource(file);
        }

        @Override
        public final String getFilename()
        {
            return file.getFilename();
        }

        @Override
        public final String getContentId()
        {
            return file.getContentId();
        }

        /**
         * Reads the file again on every call; an IOException is logged and rethrown as an
         * unchecked TractionRuntimeException, so getBodyText and getBodyHtml can fail when the
         * file is gone.
         */
        @Override
        public final String asString()
        {
            try
            {
                return file.readString();
            }
            catch (IOException e)
            {
                Debug.logError(e, "Failed to read file " + file + " for body content");
                throw new TractionRuntimeException("The specified body is missing");
            }
        }

        /**
         * File-backed parts never carry extra part headers.
         */
        @Override
        public final Map<String, String> getHeaders()
        {
            return ImmutableMap.of();
        }
    }

    /**
     * Pairs a parsed address with the recipient type it was added under.
     */
    private static final class Recipient
    {
        private final InternetAddress address;
        private final SupportedRecipientType type;

        private Recipient(InternetAddress address, SupportedRecipientType type)
        {
            this.address = address;
            this.type = type;
        }

        public final InternetAddress getAddress()
        {
            return address;
        }

        /**
         * A null type is treated as TO, so getRecipients, toString and flushHeadersImpl all file
         * such a recipient under To.
         */
        public final SupportedRecipientType getType()
        {
            return ObjectUtils.getIfNull(type, SupportedRecipientType.TO);
        }

        @Override
        public final String toString()
        {
            return getType() + ": " + address;
        }
    }

    /**
     * Same as the three-argument form with debug mode off.
     */
    public static final MailMessage createInstance(Context context, MailMessage.Type type)
            throws MailConfigurationException
    {
        return createInstance(context, type, false);
    }

    public static final MailMessage createInstance(Context context, MailMessage.Type type, boolean debugMode)
            throws MailConfigurationException
    {
        // Uses the plain MimeMessage constructor as the provider.
        return createInstance(context, type, debugMode, MimeMessage::new);
    }

    /**
     * Builds the message in a fixed order: the connection factory (in test configuration only for
     * TEST), then the wrapped MimeMessage from the provider, then the default From, then either a
     * PERSONAL reply-to or the automated headers. Setup failures after the factory is created are
     * logged and the message is still returned, possibly without a From.
     */
    public static final MailMessage createInstance(Context context, MailMessage.Type type, boolean debugMode,
            Function<Session, MimeMessage> provider) throws MailConfigurationException
    {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(provider, "MimeMessage provider");
        // create a SMTP message with reasonable defaults.
        final SmtpTransportConnectionFactory connectionFactory = SmtpTransportConnectionFactory.createInstance(context,
                type == MailMessage.Type.TEST, debugMode);
        final MailMessage message = new MailMessage(connectionFactory, connectionFactory.createMimeMessage(provider),
                type);
        try
        {
            // The server's default sender is the initial From for every type; a parse failure
            // leaves fromAddress null.
            message.setFrom(ServerAdmin.getServerSettings().getDefaultEmailFrom());
        }
        catch (AddressException e)
        {
            Debug.logWarning(Debug.sdk, e, "Unable to set default from address for automatically generated message");
        }
        // Only PERSONAL messages skip the automated headers; every other type, including
        // BOUNCE_KNOWN, takes the else branch.
        if (type == Type.PERSONAL)
        {
            // For PERSONAL, set the reply-to to the user's address if it is defined.
            if (context != null)
            {
                // With a null context no reply-to is set; a null address from MailUtil also leaves
                // it unset.
                final String preferredAddressWithFriendlyName = MailUtil.getUserAddressWithFriendlyName(context,
                        context.getUser());
                if (preferredAddressWithFriendlyName != null)
                {
                    try
                    {
                        message.setReplyTo(preferredAddressWithFriendlyName);
                    }
                    catch (AddressException e)
                    {
                        // ok, we just won't set it this time.
                        Debug.logWarning(Debug.sdk, e,
                                "Failed to set Reply-To address " + preferredAddressWithFriendlyName);
                    }
                }
            }
        }
        else
        {
            try
            {
                // Applied to the new message right after creation, so later setHeader or addHeader
                // calls on the same names can override them.
                MailUtil.setHeadersForAutomaticallyGeneratedMessage(message);
            }
            catch (MessagingException e)
            {
                Debug.logWarning(Debug.sdk, e, "Unable to set headers for automatically generated message");
            }
        }
        return message;
    }

    /**
     * READY is the only state that accepts changes. ABORTED comes from abort or from closing the
     * ready handle before sending. The IN_PROGRESS, SUCCESS and ERROR values are set by sendImpl
     * and writeTo, and because none of them is READY the message can't be changed or reused
     * afterwards.
     */
    private enum Status
    {
        READY,
        ABORTED,
        SEND_IN_PROGRESS,
        SEND_SUCCESS,
        SEND_ERROR_MAIL,
        SEND_ERROR_OTHER,
        WRITE_TO_OUTPUT_IN_PROGRESS,
        WRITE_TO_OUTPUT_SUCCESS,
        WRITE_TO_OUTPUT_ERROR_MAIL,
        WRITE_TO_OUTPUT_ERROR_IO,
        WRITE_TO_OUTPUT_ERROR_OTHER,
    }

    /**
     * Handle around one connected transport; being an inner class, its send delegates to the
     * enclosing message. The open flag makes close idempotent and makes send fail once the handle
     * is closed.
     */
    private final class ReadyToSendImpl implements ReadyToSend
    {
        private final ConnectedTransport transport;
        private boolean open;

        private ReadyToSendImpl(ConnectedTransport transport)
        {
            this(transport, true);
        }

        private ReadyToSendImpl(ConnectedTransport transport, boolean open)
        {
            this.transport = transport;
            this.open = open;
        }

        /**
         * The finally block marks the handle closed and updates the message status even if
         * transport.close throws; a second call does nothing.
         */
        @Override
        public final void close()
        {
            if (open)
            {
                try
                {
                    transport.close();
                }
                finally
                {
                    open = false;
                    onCloseTransport();
                }
            }
        }

        /**
         * Delegates to the enclosing send, whose sendImpl fetches this same cached handle and
         * closes it when done, so one handle sends at most one message.
         */
        @Override
        public final void send() throws MessagingException
        {
            if (!open)
            {
                throw new MessagingException("closed");
            }
            MailMessage.this.send();
        }

        /**
         * Used by sendImpl to hand the prepared MimeMessage to the transport.
         */
        private final ConnectedTransport transport()
        {
            return transport;
        }
    }

    private Status status = Status.READY;
    private final Type type;

    /**
     * Parts from addPart. A single one with no body becomes the whole message content; otherwise
     * they are appended after all attachments.
     */
    private final List<PartCreator> mimeParts = new ArrayList<PartCreator>();
    private final List<MailMessage.Recipient> recipients = new ArrayList<MailMessage.Recipient>();
    /**
     * Both attachment sets keep insertion order and ignore equal FileInfoPartCreators.
     * addAttachment ensures that a file never sits in both sets.
     */
    private final Set<PartCreator> attachmentsRelated = new LinkedHashSet<>();
    private final Set<PartCreator> attachmentsOther = new LinkedHashSet<>();

    private final SmtpTransportConnectionFactory connectionFactory;
    private final MimeMessage mimeMessage;

    private InternetAddress fromAddress = null;
    private InternetAddress replyToAddress = null;

    /**
     * Each setter replaces the previous value, and null clears it, which lowers the body count
     * used by addBody.
     */
    private PartCreator bodyText = null;
    private PartCreator bodyHtml = null;

    private String subject = null;
    /**
     * Set at the start of prepareMessage, so the MIME tree is built at most once even if an
     * exception follows.
     */
    private boolean prepared = false;
    /**
     * Extra alternatives from addBodyPart, placed after the text and HTML bodies.
     */
    private final List<PartCreator> otherBodyParts = new ArrayList<PartCreator>();

    /**
     * Built once from mimeMessage in the constructor and returned unchanged by getHeaders.
     */
    private final EmailHeaders dynamicEmailHeaders;
    /**
     * Created on the first readyToSend call and then kept, so getReadyToSend and sendImpl share
     * one transport.
     */
    private ReadyToSendImpl ready; // lazy-connect

    /**
     * Only createInstance calls this, after the connection factory has produced the MimeMessage.
     */
    private MailMessage(SmtpTransportConnectionFactory connectionFactory, MimeMessage mimeMessage, MailMessage.Type type)
    {
        this.connectionFactory = connectionFactory;
        this.mimeMessage = mimeMessage;
        this.dynamicEmailHeaders = MailUtil.createDynamicEmailHeaders(mimeMessage);
        this.type = type;
    }

    @Override
    public final String toString()
    {
        return type + " - From: " + fromAddress + "\nTo: " + StringUtil.join(recipients, "; ") + "\nSubject: "
                + subject + "\nParts: " + mimeParts + "\nUsing: " + connectionFactory + "\nStatus: " + status;
    }

    /**
     * Shows only what has been written to mimeMessage so far. Headers from setHeader and addHeader
     * appear at once, but addresses and subject appear only after flushHeaders or prepareMessage.
     */
    public final Iterator<String> getRawHeaderLines() throws javax.mail.MessagingException
    {
        return Iterators.forEnumeration(mimeMessage.getAllHeaderLines());
    }

    /**
     * An invalid file is refused with false. related=true adds the file to the related set and
     * removes it from the other set; related=false adds it to the other set unless it is already
     * related. For example, adding a file as other and then as related moves it, while the reverse
     * order returns false and keeps it related.
     */
    @Override
    public final boolean addAttachment(FileInfo file, boolean related)
    {
        checkReadyX();
        Objects.requireNonNull(file, "file");
        if (!file.isValid())
        {
            return false;
        }
        final PartCreator attachment = new FileInfoPartCreator(file);
        if (related)
        {
            attachmentsRelated.add(attachment);
            attachmentsOther.remove(attachment);
            return true;
        }
        else if (!attachmentsRelated.contains(attachment))
        {
            // we don't add "other" attachments if it's already in the related attachments
            attachmentsOther.add(attachment);
            return true;
        }
        // this "other" attachment was already added as a "related" attachment.
        return false;
    }

    /**
     * The name and MIME type become the part's generated filename; addAllParts copies the headers
     * onto the body part.
     */
    public final void addPart(String name, String content, String mimeType, Map<String, String> headers)
    {
        checkReadyX();
        mimeParts.add(StringPartCreator.createInstance(name, content, mimeType, headers));
    }

    /**
     * Replaces any earlier text body, whether string- or file-backed; null removes it.
     */
    @Override
    public final void setBodyText(String bodyText)
    {
        checkReadyX();
        if (bodyText == null)
        {
            this.bodyText = null;
        }
        else
        {
            this.bodyText = StringPartCreator.createPlainTextInstance(bodyText);
        }
    }

    /**
     * The file is read only when the message is prepared or when getBodyText is called, not now.
     */
    @Override
    public final void setBodyText(FileInfo bodyText)
    {
        checkReadyX();
        if (bodyText == null)
        {
            this.bodyText = null;
        }
        else
        {
            this.bodyText = new FileInfoPartCreator(bodyText);
        }
    }

    @Override
    public final void setBodyHtml(String bodyHtml)
    {
        checkReadyX();
        if (bodyHtml == null)
        {
            this.bodyHtml = null;
        }
        else
        {
            this.bodyHtml = StringPartCreator.createHtmlInstance(bodyHtml);
        }
    }

    @Override
    public final void setBodyHtml(FileInfo bodyHtml)
    {
        checkReadyX();
        if (bodyHtml == null)
        {
            this.bodyHtml = null;
        }
        else
        {
            this.bodyHtml = new FileInfoPartCreator(bodyHtml);
        }
    }

    /**
     * Each call adds one more alternative with the fixed name "body"; null body or type is
     * rejected before anything is stored.
     */
    @Override
    public final void addBodyPart(String mimeType, String body, Map<String, String> headers)
    {
        checkReadyX();
        if (body == null)
        {
            throw new IllegalArgumentException("null body not allowed.");
        }
        if (mimeType == null)
        {
            throw new IllegalArgumentException("null mimeType not allowed.");
        }
        otherBodyParts.add(StringPartCreator.createInstance("body", body, mimeType, headers));
    }

    public final void addTo(String to) throws javax.mail.internet.AddressException
    {
        addAddr(to, SupportedRecipientType.TO);
    }

    /**
     * The friendly name is encoded before InternetAddress parses the address, and a parse failure
     * throws before anything is stored. Recipients are appended in order and duplicates are kept.
     */
    public final void addAddr(String address, SupportedRecipientType type)
            throws javax.mail.internet.AddressException
    {
        checkReadyX();
        address = MailUtil.encodeFriendlyNameInAddress(address);
        Debug.sendmail.println("Adding ", type, ": ", address);
        recipients.add(new Recipient(new InternetAddress(address), type));
    }

    /**
     * Rethrows a JavaMail parse failure as AddressException_, carrying the address as given.
     */
    @Override
    public final void addRecipient(String address, SupportedRecipientType type) throws AddressException
    {
        checkReadyX();
        try
        {
            addAddr(address, type);
        }
        catch (javax.mail.internet.AddressException e)
        {
            throw new AddressException_(address, e);
        }
    }

    /**
     * FormUtil splits the list on commas, spaces and semicolons. Entries are added one by one, so
     * a bad entry throws after the entries before it have already been added.
     */
    @Override
    public final void addRecipients(String addrlist, SupportedRecipientType type) throws AddressException
    {
        checkReadyX();
        final List<String> addrs = new ArrayList<String>();
        FormUtil.parseCommaSpaceSemicolonSeperatedList(addrlist, addrs, true, true);
        for (String addr : addrs)
        {
            addRecipient(addr, type);
        }
    }

    @Override
    public final String getSubject()
    {
        return subject;
    }

    @Override
    public final InternetAddress getFrom()
    {
        return fromAddress;
    }

    /**
     * A null type gives an empty list; recipients stored with a null type match TO through
     * Recipient.getType.
     */
    @Override
    public final List<InternetAddress> getRecipients(SupportedRecipientType type)
    {
        return type == null ? Collections.emptyList()
                : recipients.stream().filter(r -> r.getType().equals(type)).map(Recipient::getAddress)
                        .collect(Collectors.toList());
    }

    @Override
    public final InternetAddress getReplyTo()
    {
        return replyToAddress;
    }

    /**
     * The exception carries the address as the caller passed it, not the encoded form.
     */
    @Override
    public final void setFrom(String address) throws AddressException
    {
        checkReadyX();
        try
        {
            final String addressWithEncodedFriendlyName = MailUtil.encodeFriendlyNameInAddress(address);
            Debug.sendmail.println("Adding From: ", addressWithEncodedFriendlyName);
            this.fromAddress = new InternetAddress(addressWithEncodedFriendlyName);
        }
        catch (javax.mail.internet.AddressException e)
        {
            throw new AddressException_(address, e);
        }
    }

    /**
     * A blank address clears the field. flushHeadersImpl writes Reply-To only when the field is
     * non-null, so clearing changes nothing on mimeMessage itself.
     */
    @Override
    public final void setReplyTo(String address) throws AddressException
    {
        checkReadyX();
        if (StringUtils.isBlank(address))
        {
            this.replyToAddress = null;
            return;
        }
        try
        {
            final String addressWithEncodedFriendlyName = MailUtil.encodeFriendlyNameInAddress(address);
            Debug.sendmail.println("Adding Reply-To: ", addressWithEncodedFriendlyName);
            this.replyToAddress = new InternetAddress(addressWithEncodedFriendlyName);
        }
        catch (javax.mail.internet.AddressException e)
        {
            throw new AddressException_(address, e);
        }
    }

    /**
     * Each line is trimmed and blank lines are dropped before the rest are joined with one space;
     * for example, "  Hello\n\n World " becomes "Hello World".
     */
    @Override
    public final void setSubject(String subject)
    {
        checkReadyX();
        // all consecutive whitespace (including spaces & line returns) is replaced by a single whitespace.
        this.subject = StringUtil.join(StringUtil.getTrimmedNonEmptyLines(subject).iterator(), ' ');
    }

    /**
     * Reads the header straight from mimeMessage. JavaMail's saveChanges assigns a Message-ID, so
     * before send or writeTo this may be null unless one was set as a header.
     */
    @Override
    public final String getMessageID() throws MessagingException
    {
        try
        {
            return mimeMessage.getMessageID();
        }
        catch (javax.mail.MessagingException e)
        {
            throw new MessagingException_(e);
        }
    }

    /**
     * Converts the JavaMail exception into the SDK's MessagingException_ after sendImpl has logged
     * and recorded it.
     */
    @Override
    public final void send() throws MessagingException
    {
        try
        {
            sendImpl();
        }
        catch (javax.mail.MessagingException e)
        {
            throw new MessagingException_(e);
        }
    }

    @Override
    public final void setHeader(Header header) throws MessagingException
    {
        checkReadyX();
        setHeaderImpl(header);
    }

    /**
     * Has no READY check, because prepareMessage calls it after send or writeTo has moved the
     * status on. A null header is ignored, and JavaMail's setHeader replaces existing values of
     * the name, where addHeader appends.
     */
    private final void setHeaderImpl(Header header) throws MessagingException
    {
        if (header == null)
        {
            return;
        }
        try
        {
            mimeMessage.setHeader(header.getName(), header.getValue());
        }
        catch (javax.mail.MessagingException e)
        {
            throw new MessagingException_(e);
        }
    }

    @Override
    public final EmailHeaders getHeaders()
    {
        return dynamicEmailHeaders;
    }

    @Override
    public final void addHeader(Header header) throws MessagingException
    {
        checkReadyX();
        if (header == null)
        {
            return;
        }
        try
        {
            mimeMessage.addHeader(header.getName(), header.getValue());
        }
        catch (javax.mail.MessagingException e)
        {
            throw new MessagingException_(e);
        }
    }

    /**
     * A file-backed body is read from disk on every call.
     */
    @Override
    public final String getBodyText()
    {
        if (bodyText == null)
        {
            return null;
        }
        return bodyText.asString();
    }

    @Override
    public final String getBodyHtml()
    {
        if (bodyHtml == null)
        {
            return null;
        }
        return bodyHtml.asString();
    }

    /**
     * Only allowed in READY. Opens, or returns the already opened, transport handle; the caller
     * then either sends through it or closes it, and closing without sending aborts the message.
     */
    @Override
    public final Message.ReadyToSend getReadyToSend() throws MessagingException
    {
        if (status != MailMessage.Status.READY)
        {
            throw new IllegalStateException(status.name());
        }
        try
        {
            return readyToSend();
        }
        catch (javax.mail.MessagingException e)
        {
            throw new MessagingException_(e);
        }
    }

    /**
     * READY becomes ABORTED and a repeat call does nothing; once a send or write has started,
     * aborting throws.
     */
    @Override
    public final void abort()
    {
        switch (status)
        {
        case READY:
            status = MailMessage.Status.ABORTED;
            break;
        case ABORTED: // nothing to do
            break;
        default:
            throw new IllegalStateException(status.name());
        }
    }

    /**
     * Serialises the message to the stream instead of sending it, with the same one-time status
     * rules as sendImpl. saveChanges would assign a fresh Message-ID, so an ID already present is
     * saved first and put back afterwards.
     */
    @Override
    public final void writeTo(OutputStream os) throws MessagingException, IOException
    {
        checkReadyX();
        status = MailMessage.Status.WRITE_TO_OUTPUT_IN_PROGRESS;
        try
        {
            if (Debug.sendmail.enabled())
            {
                printMessageID("Before PrepareMessage()");
            }
            prepareMessage();

            // Remember the Message-ID so it can be restored after saveChanges().
            final String messageID = mimeMessage.getHeader("Message-ID", " ");

            if (Debug.sendmail.enabled())
            {
                printMessageID("Before saveChanges()");
            }
            mimeMessage.saveChanges();
            if (Debug.sendmail.enabled())
            {
                printMessageID("Before restoring Message-ID");
            }
            // Restore the Message-ID if there was one to begin with
            if (messageID != null)
            {
                mimeMessage.setHeader("Message-ID", messageID);
            }
            if (Debug.sendmail.enabled())
            {
                printMessageID("Before writeTo()");
            }
            mimeMessage.writeTo(os);
            status = MailMessage.Status.WRITE_TO_OUTPUT_SUCCESS;
        }
        catch (javax.mail.MessagingException e)
        {
            // The SDK exception is built from the message text only, so the original exception is
            // not attached as a cause.
            status = MailMessage.Status.WRITE_TO_OUTPUT_ERROR_MAIL;
            // This sdk method throws MessagingException, not javax.mail.MessagingException.
            throw new MessagingException(e.toString());
        }
        catch (IOException e)
        {
            status = MailMessage.Status.WRITE_TO_OUTPUT_ERROR_IO;
            throw e;
        }
        catch (RuntimeException e)
        {
            status = MailMessage.Status.WRITE_TO_OUTPUT_ERROR_OTHER;
            throw e;
        }
    }

    /**
     * Lets a caller write From, Reply-To, recipients and subject into mimeMessage before sending,
     * for example to inspect them through getRawHeaderLines.
     */
    public final void flushHeaders() throws javax.mail.MessagingException
    {
        checkReadyX();
        flushHeadersImpl();
    }

    /**
     * From and Reply-To are written only when set. To, Cc and Bcc are removed before the
     * recipients are added again, so repeated flushes don't duplicate them. Each type maps to its
     * JavaMail type through getBuiltInType.
     */
    private final void flushHeadersImpl() throws javax.mail.MessagingException
    {
        if (fromAddress != null)
        {
            mimeMessage.setFrom(fromAddress);
        }
        if (replyToAddress != null)
        {
            mimeMessage.setReplyTo(new InternetAddress[] { replyToAddress });
        }
        if (!recipients.isEmpty())
        {
            mimeMessage.removeHeader("To");
            mimeMessage.removeHeader("Cc");
            mimeMessage.removeHeader("Bcc");

            InternetAddress hold = null;
            for (Recipient addr : recipients)
            {
                if (hold == null)
                {
                    hold = addr.getAddress();
                }
                mimeMessage.addRecipient(addr.getType().getBuiltInType(), addr.getAddress());
            }
        }
        if (subject != null)
        {
            try
            {
                // Encodes the subject with the internal charset; if that fails, the error is
                // logged and the subject is set without a charset.
                mimeMessage.setSubject(subject, Encoding.getInternalEncoding());
            }
            catch (javax.mail.MessagingException e)
            {
                Debug.logError(e, "Failed to ");
                mimeMessage.setSubject(subject);
            }
        }
    }

    /**
     * Example with text and HTML bodies, one related image and one other attachment: the top
     * multipart (JavaMail's default, mixed) holds a related multipart containing
     * [alternative(text, HTML), image], followed by the other attachment and then any addPart
     * parts.
     */
    private final void prepareMessage() throws javax.mail.MessagingException
    {
        if (prepared)
        {
            return;
        }
        prepared = true;

        // The server base URL is added only for types whose flag is true and only when a URL is
        // known; a failure is logged and preparation continues.
        if (this.type.canSafelySetXTractionServerHeader())
        {
            final String baseUrl = ServerAdmin.getServerDataInterpreter().getServerBaseURL();
            if (baseUrl != null)
            {
                try
                {
                    setHeaderImpl(new Header("X-Traction-Server", baseUrl));
                }
                catch (MessagingException e)
                {
                    // ok, we just won't set it this time.
                    Debug.logWarning(Debug.sendmail, e, "Failed to set X-Traction-Server header");
                }
            }
        }
        flushHeadersImpl();

        // In this branch the single part's data becomes the whole message content, and the
        // collected attachments are not written.
        if (mimeParts.size() == 1 && // there is a single part that will be the email
                bodyText == null && bodyHtml == null && otherBodyParts.isEmpty()) // and no email body.
        {
            mimeMessage.setDataHandler(mimeParts.getFirst().getDataHandler());
        }
        else
        {
            // now we've collected up our components, let's make a MimeMessage.
            final Multipart mp = new MimeMultipart();
            // A related multipart is built only when related attachments exist and the factory's
            // isForExchange55() is false; otherwise the body goes straight into the top multipart.
            if (!attachmentsRelated.isEmpty() && !connectionFactory.isForExchange55())
            {
                // we add multi-part for embedded/related attachments
                final Multipart mpr = new MimeMultipart("related");
                final MimeBodyPart mbp = new MimeBodyPart();
                // addBody throws IllegalStateException when there is no body. sendImpl or writeTo
                // then records its OTHER error status.
                addBody(mpr);

                // add related attachements into the related multi-part.
                for (PartCreator part : attachmentsRelated)
                {
                    addPart(mpr, part, true);
                }

                mbp.setContent(mpr);
                mp.addBodyPart(mbp);
            }
            else
            {
                addBody(mp);
            }

            // for Exchange 5.5 there is no "related" multi-part
            if (connectionFactory.isForExchange55())
            {
                // add related attachments alongside other attachments
                for (PartCreator part : attachmentsRelated)
                {
                    // In that mode related attachments sit beside the other attachments, before
                    // them in order.
                    addPart(mp, part, true);
                }
            }

            // now add all other attachments.
            for (PartCreator part : attachmentsOther)
            {
                addPart(mp, part, false);
            }
            // addPart parts always come last, after all attachments.
            addAllParts(mp);
            mimeMessage.setContent(mp);
        }
    }

    /**
     * Copies each part's own headers onto a new body part. Unlike addPart, it sets no filename,
     * Content-ID or disposition.
     */
    private final void addAllParts(Multipart multi) throws javax.mail.MessagingException
    {
        for (PartCreator partCreator : mimeParts)
        {
            final MimeBodyPart mbp = new MimeBodyPart();
            mbp.setDataHandler(partCreator.getDataHandler());
            for (Map.Entry<String, String> header : partCreator.getHeaders().entrySet())
            {
                mbp.addHeader(header.getKey(), header.getValue());
            }
            multi.addBodyPart(mbp);
        }
    }

    /**
     * Debug output only: multiple Message-ID values are printed one per line, and a lookup failure
     * is printed instead of thrown.
     */
    private final void printMessageID(String desc)
    {
        Debug.sendmail.println(desc);
        try
        {
            Debug.sendmail.println(mimeMessage.getHeader("Message-ID", "\n"));
        }
        catch (javax.mail.MessagingException m)
        {
            Debug.sendmail.println(m.toString());
        }
        Debug.sendmail.println("----------------------------");
    }

    /**
     * The status moves to SEND_IN_PROGRESS first, so the message can no longer be changed. Then
     * the tree is built, saveChanges finalises the headers, and the shared transport sends and is
     * closed by try-with-resources whether or not sending succeeds. Error statuses are recorded
     * before rethrowing, so a failed message can't be retried.
     */
    private final void sendImpl() throws javax.mail.MessagingException
    {
        checkReadyX();
        try
        {
            status = MailMessage.Status.SEND_IN_PROGRESS;
            prepareMessage();
            mimeMessage.saveChanges();

            // create a transport (or reuse if fresh)
            try (ReadyToSendImpl ready = readyToSend())
            {
                // If getReadyToSend already opened a transport, this is that same handle, so its
                // connection is the one used and closed here.
                ready.transport().send(mimeMessage);
            }

            status = MailMessage.Status.SEND_SUCCESS;
        }
        catch (javax.mail.MessagingException e)
        {
            status = MailMessage.Status.SEND_ERROR_MAIL;
            // log the stack trace before the exception is wrapped by send().
            Debug.sendmail.printStackTrace(e);
            throw e;
        }
        catch (RuntimeException e)
        {
            status = MailMessage.Status.SEND_ERROR_OTHER;
            throw e;
        }
    }

    private final void addPart(Multipart mp, PartCreator partCreator, boolean related)
            throws javax.mail.MessagingException
    {
        final MimeBodyPart mbp = new MimeBodyPart();

        // The filename is encoded by MailUtil before it is set on the part.
        final String filename = MailUtil.getSafelyEncodedToken(partCreator.getFilename());
        mbp.setFileName(filename);

        final String contentId = partCreator.getContentId();
        if (contentId != null)
        {
            // The Content-ID is URL-encoded and wrapped in angle brackets, the form a MIME
            // Content-ID header takes.
            mbp.setHeader("Content-ID", "<" + UrlUtil.getUrlEncoding(contentId) + ">");
        }
        mbp.setDisposition("attachment");
        mbp.setDataHandler(partCreator.getDataHandler());

        mp.addBodyPart(mbp);
    }

    /**
     * Zero bodies is an error, one body goes straight into the multipart, and two or more are
     * grouped as alternatives.
     */
    private final void addBody(Multipart mp) throws javax.mail.MessagingException
    {
        switch (getBodyPartsCount())
        {
        case 0:
            throw new IllegalStateException("This email message has no body.");
        case 1:
            addOneBodyPart(mp);
            break;
        default:
            addAllBodyParts(mp);
            break;
        }
    }

    /**
     * Example: a text body, an HTML body and one extra part give 3, which makes addBody use
     * addAllBodyParts.
     */
    private final int getBodyPartsCount()
    {
        int count = 0;
        if (bodyText != null)
        {
            ++count;
        }
        if (bodyHtml != null)
        {
            ++count;
        }
        count += otherBodyParts.size();
        return count;
    }

    /**
     * Called only when the count is exactly one, so exactly one of these branches matches.
     */
    private final void addOneBodyPart(Multipart mp) throws javax.mail.MessagingException
    {
        if (bodyText != null)
        {
            addPlain(mp);
        }
        else if (bodyHtml != null)
        {
            addHtml(mp);
        }
        else if (!otherBodyParts.isEmpty())
        {
            addBodyPart(mp, otherBodyParts.get(0));
        }
    }

    /**
     * Adds text, then HTML, then extra parts into one alternative multipart wrapped in a single
     * body part. Under MIME's alternative rules, clients prefer the later parts.
     */
    private final void addAllBodyParts(Multipart mp) throws javax.mail.MessagingException
    {
        final Multipart mpa = new MimeMultipart("alternative");
        final MimeBodyPart mbp = new MimeBodyPart();

        if (bodyText != null)
        {
            addPlain(mpa);
        }

        if (bodyHtml != null)
        {
            addHtml(mpa);
        }

        for (PartCreator otherBodyPart : otherBodyParts)
        {
            addBodyPart(mpa, otherBodyPart);
        }

        mbp.setContent(mpa);
        mp.addBodyPart(mbp);
    }

    /**
     * Copies the part's own headers (none for file-backed parts) and then attaches a new
     * DataHandler from the creator.
     */
    private final void addBodyPart(Multipart mp, PartCreator body) throws javax.mail.MessagingException
    {
        final MimeBodyPart mbp = new MimeBodyPart();
        for (Map.Entry<String, String> header : body.getHeaders().entrySet())
        {
            // the message is saved before and after each header is added.
            mimeMessage.saveChanges();
            mbp.addHeader(header.getKey(), header.getValue());
            mimeMessage.saveChanges();
        }
        mbp.setDataHandler(body.getDataHandler());
        mp.addBodyPart(mbp);
    }

    /**
     * Callers check bodyText for null before calling; addHtml has the same precondition for
     * bodyHtml.
     */
    private final void addPlain(Multipart mp) throws javax.mail.MessagingException
    {
        addBodyPart(mp, bodyText);
    }

    private final void addHtml(Multipart mp) throws javax.mail.MessagingException
    {
        addBodyPart(mp, bodyHtml);
    }

    /**
     * Guard shared by every mutator, sendImpl and writeTo; once the status leaves READY, each of
     * them throws with the status name.
     */
    private final void checkReadyX()
    {
        if (status == MailMessage.Status.READY)
        {
            return; // ready
        }
        throw new IllegalStateException(status.name());
    }

    /**
     * Once created, the handle is returned on later calls even after it has been closed; the
     * status checks in getReadyToSend and sendImpl stop it from being used a second time.
     */
    private final ReadyToSendImpl readyToSend() throws javax.mail.MessagingException
    {
        if (ready == null)
        {
            ready = new ReadyToSendImpl(connectionFactory.createConnectedTransport());
            JavaUtil.registerCloseCleanerAction(this, ready); // closes the transport when this message is cleaned up
        }

        return ready;
    }

    /**
     * A close while still READY means the message was never sent, so it becomes ABORTED. A close
     * during or after sendImpl leaves the status set by the send.
     */
    private final void onCloseTransport()
    {
        if (status == Status.READY)
        {
            status = Status.ABORTED;
        }
    }
}
