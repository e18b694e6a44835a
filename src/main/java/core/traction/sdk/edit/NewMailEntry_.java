/*
 * Creates a content entry that is also sent as an e-mail. The constructor receives a
 * MessageWrapper, normally from createMessageWrapper, and all sender, recipient and header methods
 * delegate to its MailMessage. Submission applies the entry filters, then checks the project,
 * sender and recipients, and stores the raw MIME header lines on the new record. After that,
 * postProcess reads the saved entry back through a clean round-trip journal request and renders it
 * into a Rendering. It hands the message and rendering to the subclass's setupEmail, then sends.
 * The message format and include-links flags live in lockable holders that subclasses create
 * through the two init hooks.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.HeaderException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.LockableValueHolder;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.TractionView;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.sdk.mail.MailMessage;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.Header;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionUrl_;

public abstract class NewMailEntry_ extends NewEntry_ implements NewMailEntry
{
    /**
     * Names are stored lower-cased, and both header methods lower-case the incoming name before
     * the lookup. So "REPLY-TO" and "reply-to" are both refused. Sender, recipients and Reply-To
     * have their own setters on this class.
     */
    protected static final List<String> RESERVED_HEADER_NAMES = 
        ImmutableList.of(
            "From".toLowerCase(),
            "To".toLowerCase(),
            "Cc".toLowerCase(),
            "Bcc".toLowerCase(),
            "Reply-To".toLowerCase(),
            "In-Reply-To".toLowerCase(),
            "References".toLowerCase(),
            "Message-ID".toLowerCase());
    
    /**
     * Format given to the round-trip journal request. Every item is shown with SHOW whatever its
     * own display options, and mail headers are never included in the rendered entry.
     */
    protected static final EntryFormat DEFAULT_ROUND_TRIP_ENTRY_FORMAT = 
        new EntryFormat()
        {
            @Override
            public final Set<? extends Item.DisplayOption> getItemDisplayOptions(CJournalRequest jrequest, Item item)
            {
                return EnumSet.of(Item.StandardDisplayOption.SHOW);
            }

            @Override
            public final boolean includeMailHeaders(CJournalRequest jreq, Entry entry)
            {
                return false;
            }
        };
        
    /**
     * Pairs the entry that was read back after saving with its Rendering. Only createInstance
     * builds one, so both always come from the same entry.
     */
    static protected final class EntryForMessage
    {
        private final Entry entry;
        private final Rendering rendering;
        
        private static final EntryForMessage createInstance(NewMailEntry_ newEntry, RenderingOptions options)
        {
            // These checks fail fast with a named NullPointerException if this is called before
            // submission has produced a result with a new record ID.
            Objects.requireNonNull(newEntry, "NewMailEntry");
            Objects.requireNonNull(newEntry.result, "result");
            Objects.requireNonNull(newEntry.result.getNewRecordId(), "new record ID");
            final Entry entry;
            try
            {
                entry = newEntry.getJustCreatedEntry();
            }
            catch (EntryOutOfRangeException e)
            {
                // Wrapped as unchecked. postProcess catches it as a RuntimeException and wraps it
                // again.
                throw new TractionRuntimeException(e);
            }
            
            return new EntryForMessage(entry, Rendering.createInstance(entry, options));
        }
        
        private EntryForMessage(Entry entry, Rendering rendering)
        {
            this.entry = entry;
            this.rendering = rendering;
        }
        
        public final Entry getEntry()
        {
            return entry;
        }
        
        /**
         * Returns the subject/title of the entry and HTML and text 
         * representation of the body of the entry. The returned 
         * content is already rendered and contains fully-qualified links, if 
         * {@link RenderingOptions#includeTractionLinks()} returns true.
         */
        public final Rendering getRendering()
        {
            return rendering;
        }
    }
    
    /**
     * Rendering options for an {@link EntryForMessage} instance.
     * <p>
     * {@code GetProperty properties of this object:}
     * <ul>
     *   <li>&nbsp;<b>{@code include_links}</b> The same as {@link #includeTractionLinks()}.</li>
     *   <li>&nbsp;<b>{@code include_labels}</b> The same as {@link #includeLabels()}.</li>
     * </ul>
     * </p>
     */
    static protected interface RenderingOptions
    {
        /**
         * Returns true if Traction links and user info icons should be 
         * included when converting Traction Markup to HTML.
         */
        default boolean includeTractionLinks()
        {
            return true;
        }
        
        /**
         * Returns true if Traction labels should be included in the
         * e-mail HTML content.
         */
        default boolean includeLabels()
        {
            return true;
        }
        
        /**
         * Builds a live view: each lookup calls the option methods again, so overrides in
         * implementing classes are honoured. Both "include_links" and "include_traction_links" map
         * to includeTractionLinks. getPropertyNames reports only include_links and include_labels.
         */
        default GetProperty asGetProperty()
        {
            return new GetProperty()
            {
                @Override
                public final String getProperty(String propName)
                {
                    // The case null label makes a null name return null; a switch on a String
                    // without it throws NullPointerException.
                    return switch (propName)
                    {
                        case "include_links", "include_traction_links" 
                            -> NativeTypeConversion.booleanToString(RenderingOptions.this.includeTractionLinks());
                        case "include_labels"
                            -> NativeTypeConversion.booleanToString(RenderingOptions.this.includeLabels());
                        case null, default 
                            -> null;
                    };
                }
                
                @Override
                public final Set<String> getPropertyNames()
                {
                    return ImmutableSet.of("include_links", "include_labels");
                }
            };
        }
    };
    
    /**
     * Snapshot of subject, HTML body and included files, taken while the context pointed at the
     * entry's own request. Only the plain-text body is derived later, on first use.
     */
    static protected final class Rendering
    {
        private static final String VAR_OPTIONS = "options";
        
        private final String htmlBody;
        private final String subject;
        private final IncludeManager.IncludedFiles includedFiles;
        
        private String textBody;

        private static final Rendering createInstance(Entry entry, RenderingOptions options)
        {
            Objects.requireNonNull(entry, "entry");
            Objects.requireNonNull(options, "options");
            
            // The current default request, view request and URL are saved first so the finally
            // block can put them back. The view request is null when the context has no view.
            final Context context = entry.getContext();
            final CTractionUrl originalUrl = context.getUrl();
            final CJournalRequest defaultJreq = context.getDefaultJournalRequest();
            final TractionView view = context.getTractionView();
            final CJournalRequest viewJreq = view == null ? null : view.getMainJournalRequest();
            final CJournalRequest entryJreq = entry.getJournalRequest();
            
            final TractionUrl url = getUrlForRoundTrippedEntry(context, false);
            // Both the default and the view request are pointed at the entry's own journal
            // request, and the URL at the cleaned round-trip URL. Rendering code that reads either
            // request therefore sees the same settings.
            setCurrentJournalRequestsAndUrl(entryJreq, entryJreq, url);
            final Scope scope = entry.getContext().getCurrentScope();
            String subject;
            String htmlBody;
            IncludeManager.IncludedFiles includedFiles;
            // Publishes the options as scope variable "options" for anything evaluated while the
            // entry renders.
            scope.setVariable(VAR_OPTIONS, options.asGetProperty());
            final IncludeManager include = context.getIncludeManager();
            // The document scope is opened before any content is produced so that it collects the
            // resources included during rendering. Try-with-resources closes it before the finally
            // block restores the context.
            try (IncludeManager.DocumentScope docScope = include.createDocumentScope())
            {
                // by default inline all JS and CSS resources
                include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);
                include.setDefaultIncludeMode(IncludeManager.ResourceType.JS, IncludeManager.Mode.INLINE);
                // by default reference images by content ID
                include.setDefaultIncludeMode(IncludeManager.ResourceType.IMAGE, IncludeManager.Mode.CONTENT_ID);
                
                entry.sendAttachments();
                subject = entry.getTitleText();
                // Blank body items are dropped and the rest joined with two line breaks. Items
                // "A", " ", "B" give "A<br><br>B".
                htmlBody = StringUtil.join(
                    entry.getBodyItems().stream().map(Item::getContent).filter(StringUtils::isNotBlank).iterator(), 
                    "<br><br>");
                includedFiles = docScope.getIncludedFiles();
            }
            finally
            {
                // reset
                setCurrentJournalRequestsAndUrl(defaultJreq, viewJreq, originalUrl);
            }
            
            return new Rendering(subject, htmlBody, includedFiles);
        }
        
        private Rendering(String subject, String htmlBody, IncludeManager.IncludedFiles includedFiles)
        {
            this.subject = subject;
            this.htmlBody = htmlBody;
            this.includedFiles = includedFiles;
        }

        public final String getSubject()
        {
            return subject;
        }
        
        public final String getHtmlBody()
        {
            return htmlBody;
        }
        
        /**
         * The field is calculated on the first call using {@link #htmlBody}, 
         * thereafter the same value is returned.
         */
        public final String getTextBody()
        {
            if (textBody == null)
            {
                textBody = Transformer.htmlToTextOnly().transform(htmlBody);
            }
            return textBody;
        }

        public final IncludeManager.IncludedFiles getIncludedFiles()
        {
            return includedFiles;
        }
    }
    
    /**
     * Captures the MimeMessage that MailMessage creates through the createMessage callback. The
     * wrapper can then expose both the high-level MailMessage and the MimeMessage whose raw
     * headers storeEmailHeaders reads.
     */
    private static final class MessageWrapperBuilder
    {
        private MimeMessage mimeMessage;
        private MailMessage message;
        private Session session;
        
        public final MessageWrapper build(Context context) throws MailConfigurationException
        {
            // On a fresh builder mimeMessage is still null, so a personal MailMessage is created
            // with createMessage as the factory for its MIME message.
            if (mimeMessage == null)
            {
                message = MailMessage.createInstance(
                    context, 
                    MailMessage.Type.PERSONAL, 
                    false, 
                    this::createMessage);
            }
            return new MessageWrapper(mimeMessage, message);
        }
        
        /**
         * Remembers the Session of the first call and returns the same MimeMessage for it on later
         * calls. A different Session throws IllegalStateException, so one builder owns one MIME
         * message.
         */
        private final MimeMessage createMessage(Session forSession)
        {
            if (mimeMessage == null)
            {
                mimeMessage = new MimeMessage(forSession);
                session = forSession;
            }
            else if (session != forSession)
            {
                throw new IllegalStateException(
                    "Can't create another message for a different Session object.");
            }
            return mimeMessage;
        }
    }
    
    protected static final class MessageWrapper
    {
        public final MimeMessage mimeMessage;
        public final MailMessage message;
        
        private MessageWrapper(MimeMessage localMessage, MailMessage message)
        {
            this.mimeMessage = localMessage;
            this.message = message;
        }
    }
    
    /**
     * A new builder per call, so every wrapper gets its own MailMessage and MimeMessage.
     */
    protected static final MessageWrapper createMessageWrapper(Context context)
    {
        final MessageWrapperBuilder builder = new MessageWrapperBuilder();
        return builder.build(context);
    }
    
    protected static final TractionUrl getUrlForRoundTrippedEntry(Context context, boolean preview)
    {
        // Works on a copy so the context's URL is not changed. Sticky parameter names are read
        // from the original URL's "stickyparams" list, and then that list parameter itself is
        // removed from the copy. The result is a fully qualified URL of type "home".
        TractionUrl_ url = (TractionUrl_)context.getUrl().copy();
        
        // removes the deeplink from the TractionUrl object
        url.getUrlspec().dp = null;
        
        // fully qualify including server name and context path
        url.setFullyQualifyMode(1);
        
        // remove sticky parameters
        for (String sticky : SimpleProperties.loadList(context.getUrl(), "stickyparams"))
        {
            url.removeParameter(sticky);
        }
        url.removeParameter("stickyparams");
        
        // remove any edit_ parameters
        final Iterator<String> allParamNames = url.getParameterNames();
        // Every parameter whose name starts with "edit_" is removed; a URL with edit_title and
        // view keeps only view.
        while (allParamNames.hasNext())
        {
            String paramName = allParamNames.next();
            if (paramName.startsWith("edit_"))
            {
                url.removeParameter(paramName);
            }
        }
        url.setType("home");
        return url;
    }
    
    protected static final void setCurrentJournalRequestsAndUrl(CJournalRequest defaultJreq, 
                                                                CJournalRequest viewJreq,
                                                                CTractionUrl url)
    {
        // The context is taken from defaultJreq, so it must not be null. The view request is
        // applied only when the context has a view, which matches how Rendering.createInstance
        // saved it.
        final Context context = defaultJreq.getContext();
        context.setDefaultJournalRequest(defaultJreq);

        final TractionView view = context.getTractionView();
        if (view != null)
        {
            view.setMainJournalRequest(viewJreq);
        }
        context.setUrl(url);
    }
    
    /** 
     * Rendering options that take the include-links setting from this entry.
     */
    protected class DefaultRenderingOptions implements RenderingOptions
    {
        /**
         * Only links follow this entry's setting; labels keep the interface default of true. As an
         * inner class it reads the setting when asked, not when created.
         */
        @Override
        public boolean includeTractionLinks()
        {
            return NewMailEntry_.this.getIncludeTractionLinks();
        }
    }
    
    /**
     * Its MailMessage receives every address and header call. Its MimeMessage supplies the raw
     * header lines stored on the record.
     */
    protected final MessageWrapper message;
    
    /**
     * Records the non-reserved headers accepted through this class, in order, for
     * getCustomHeaders. setEmailHeader keeps one entry per name (ignoring case); addEmailHeader
     * may add several with the same name.
     */
    protected List<Header> customHeaders = new LinkedList<>();

    private final LockableValueHolder<EmailMessageFormat> format;
    private final LockableValueHolder<Boolean> includeTractionLinks;
    
    /**
     * The abstract init hooks run from this constructor, before subclass field initializers.
     * Overrides therefore must not rely on subclass state.
     */
    protected NewMailEntry_(Context_ context, Project_ proj, int recordType,
                            UUID draftId, MessageWrapper message)
    {
        super(context, proj, recordType, true, draftId);
        this.message = message;
        this.format = getInitFormat();
        this.includeTractionLinks = getInitIncludeTractionLinks();
    }
    
    /**
     * This creates the {@link #format} field in the 
     * constructor.
     */
    protected abstract LockableValueHolder<EmailMessageFormat> getInitFormat();
    
    /**
     * This creates the {@link #includeTractionLinks} field in the 
     * constructor.
     */
    protected abstract LockableValueHolder<Boolean> getInitIncludeTractionLinks();
    
    @Override
    public final void setMessageFormat(EmailMessageFormat format)
    {
        // A null format is ignored. onMessageFormatChange runs only when the holder's setValue
        // returns true.
        if ((format != null) && this.format.setValue(format))
        {
            onMessageFormatChange();
        }
    }
    
    @Override
    public final EmailMessageFormat getMessageFormat()
    {
        return format.getValue();
    }
    
    @Override
    public final boolean isMessageFormatLocked()
    {
        return format.isLocked();
    }

    @Override
    public final void setIncludeTractionLinks(boolean include)
    {
        // Unlike setMessageFormat, no callback follows a change here.
        includeTractionLinks.setValue(Boolean.valueOf(include));
    }

    @Override
    public final boolean getIncludeTractionLinks()
    {
        return includeTractionLinks.getValue().booleanValue();
    }

    @Override
    public final boolean isIncludeTractionLinksLocked()
    {
        return includeTractionLinks.isLocked();
    }

    @Override
    public final void setFrom(String address) throws AddressException
    {
        getMessage().setFrom(address);
    }

    @Override
    public final String getFrom()
    {
        // defaultString turns a null result into an empty string.
        return StringUtils.defaultString(
                MailUtil.makeFriendlyNameAddress(getMessage().getFrom()));
    }

    @Override
    public final String getRecipients(Message.SupportedRecipientType type)
    {
        // A null type falls back to TO. The addresses are rendered in friendly-name form and
        // joined with ", ".
        List<InternetAddress> addresses =
                getMessage().getRecipients(
                        ObjectUtils.getIfNull(type,
                                Message.SupportedRecipientType.TO));

        return StringUtil.join(
                Iterables.transform(addresses,
                                    (InternetAddress recipient) ->
                                        MailUtil.makeFriendlyNameAddress(recipient)),
                ", ");
    }
    
    @Override
    public final void addRecipient(String address, Message.SupportedRecipientType type) throws AddressException
    {
        getMessage().addRecipient(address, type);
    }
    
    @Override
    public final void addRecipients(String addresslist, Message.SupportedRecipientType type) throws AddressException
    {
        getMessage().addRecipients(addresslist, type);
    }

    @Override
    public final void setReplyTo(String address) throws AddressException
    {
        getMessage().setReplyTo(address);
    }

    @Override
    public final String getReplyTo()
    {
        return StringUtils.defaultString(MailUtil.makeFriendlyNameAddress(getMessage().getReplyTo()));
    }

    @Override
    public final String getMessageID() throws MessagingException
    {
        return getMessage().getMessageID();
    }
    
    @Override
    public final void addEmailHeader(Header header) throws HeaderException
    {
        // A null header, or a header without a name, is silently ignored.
        if (header == null)
        {
            return;
        }
        String name = header.getName();
        if (name == null)
        {
            return;
        }
        
        if (RESERVED_HEADER_NAMES.contains(name.toLowerCase()))
        {
            throw new HeaderException(header, 
                "The name '" + name + "' may not be manually supplied as a header name.");
        }
        
        try
        {
            // The header goes into customHeaders only after the message accepted it. A
            // MessagingException leaves customHeaders unchanged and is rethrown as
            // HeaderException.
            getMessage().addHeader(header);
            customHeaders.add(header);
        }
        catch (MessagingException me)
        {
            throw new HeaderException(header, me.getMessage());
        }
    }
    
    @Override
    public final EmailHeaders getEmailHeaders()
    {
        return getMessage().getHeaders();
    }
    
    @Override
    public final List<Header> getCustomHeaders()
    {
        return Collections.unmodifiableList(customHeaders);
    }

    @Override
    public final void setEmailHeader(Header header) throws HeaderException
    {
        if (header == null)
        {
            return;
        }
        String name = header.getName();
        if (name == null)
        {
            return;
        }
        
        if (RESERVED_HEADER_NAMES.contains(name.toLowerCase()))
        {
            throw new HeaderException(header, "The name '" + name + "' may not be manually supplied as a header name.");
        }
        
        try
        {
            // The message's header is replaced first. Then every existing entry with the same
            // name, compared ignoring case, is dropped from customHeaders, so it ends with just
            // this header for that name.
            getMessage().setHeader(header);
            // remove existing header in the customHeaders list
            customHeaders.removeIf(
            		(existing) -> 
            		{
	            		if (Strings.CI.equals(existing.getName(), header.getName()))
	            		{
	            			return true;
	            		}
	            		return false;
            		});
            customHeaders.add(header);
        }
        catch (MessagingException me)
        {
            throw new HeaderException(header, me.getMessage());
        }
    }
    
    @Override
    protected final void preProcess() throws SubmitException
    {
        // apply the entry filters before the checks
        applyEntryFilters();

        // Checks run as project, sender, recipients. The first one that fails throws
        // SubmitException, and the later ones do not run.
        checkProjectX();
        checkSenderX();
        checkAtLeastOneRecipientX();
    }

    private final void checkSenderX() throws SubmitException
    {
        if (getMessage().getFrom() == null)
        {
            throw new SubmitException(i18n.core("editentry_email_requires_sender_address"));
        }
    }
    
    private final void checkAtLeastOneRecipientX() throws SubmitException
    {
        // Submission fails only when TO, CC and BCC are all empty; a single BCC recipient is
        // enough.
        if ((getMessage().getRecipients(Message.SupportedRecipientType.TO).isEmpty()) &&
            (getMessage().getRecipients(Message.SupportedRecipientType.CC).isEmpty()) &&
            (getMessage().getRecipients(Message.SupportedRecipientType.BCC).isEmpty()))
        {
            throw new SubmitException(i18n.core("emailarticles_alert_message_submit_add_recipients"));
        }
    }
    
    @Override
    protected void setRecordEntryProperties(NewContentEntryRecord record)
            throws SubmitException
    {
        // Base entry properties are set first, then the headers. A MessagingException from the
        // headers fails the submit as SubmitException.
        super.setRecordEntryProperties(record);
        try
        {
            storeEmailHeaders(record);
        }
        catch (javax.mail.MessagingException me)
        {
            throw new SubmitException(me);
        }
    }
    
    private final void storeEmailHeaders(NewContentEntryRecord record) 
        throws javax.mail.MessagingException
    {
        // flush the headers to the underlying Mime message object
        getMessage().flushHeaders();
        // Reads raw lines from the MimeMessage, so the flush above must come first. Each line
        // becomes an EmailHeaderField, and nothing is added when there are no lines.
        List<String> rawHeaderLines = MailUtil.getRawHeaderLines(message.mimeMessage);
        if (!rawHeaderLines.isEmpty())
        {
            record.addEmailHeaders(rawHeaderLines.stream().map(EmailHeaderField::fromRawHeader).collect(Collectors.toList()));
        }
        
        Debug.mail.println(message.mimeMessage.getMessageID());
    }
    
    @Override
    protected final NewRecord_.ReadyOperation getReadyOperation() throws SubmitException
    {
        try
        {
            // The MailMessage's ready-to-send step becomes the record's ready operation. A
            // MessagingException is turned into SubmitException so submission stops.
            return new NewRecord_.SimpleReadyOperation(getMessage().getReadyToSend());
        }
        catch (MessagingException e)
        {
            throw new SubmitException(e);
        }
    }
    
    @Override
    protected final void postProcess()
    {
        // EntryForMessage.createInstance below requires result and its new record ID to be set by
        // this point.
        super.postProcess();
        
        try
        {
            // Create a new Entry instance, round-tripped the same way 
            // as when normally viewing an entry.
            final EntryForMessage entryForMessage = 
                EntryForMessage.createInstance(this, new DefaultRenderingOptions());
            
            final Message message = getMessage();
            // The subclass fills the message from the rendering before send. Any
            // MessagingException or RuntimeException, including one from the read-back, is
            // rethrown as TractionRuntimeException.
            setupEmail(message, entryForMessage);
            message.send();
        }
        catch (MessagingException | RuntimeException e)
        {
            throw new TractionRuntimeException(e);
        }
    }
    
    protected abstract void setupEmail(Message message, EntryForMessage entryForMessage);

    private final MailMessage getMessage()
    {
        return this.message.message;
    }

    /**
     * Applications may override this callback method to perform some tasks
     * after the format was changed.
     */
    protected void onMessageFormatChange()
    {
        // do nothing by default        
    }
    
    protected Entry getJustCreatedEntry() throws EntryOutOfRangeException
    {
        final JournalRequest_ jreq = getJournalRequestForRoundTrippedEntry();
        // Reads the saved entry back from the engine by its new record ID through the round-trip
        // request. The mail is therefore rendered from stored data, not from this object's fields.
        return Engine.meta.getEntryInfo(this.result.getNewRecordId().getFqid()).getEntry(jreq);
    }
    
    /**
     * Creates a journal request to round-trip the new entry for the actual
     * mail rendering.
     */
    protected JournalRequest_ getJournalRequestForRoundTrippedEntry()
    {
        // Can be called only after submission has produced a result.
        if (this.result == null)
        {
            throw new IllegalStateException("No result created yet.");
        }
        // Starts from a clean request scoped to the new record's project. Links are fully
        // qualified, every item is shown, the "emailarticles" renderer is used, and link display
        // follows getIncludeTractionLinks().
        final JournalRequest_ jreq = (JournalRequest_)ctx.createCleanJournalRequest();
        jreq.setProject(this.result.getNewRecordId().getProject());
        jreq.setFullyQualifyLinks(true);
        jreq.setEntryFormat(DEFAULT_ROUND_TRIP_ENTRY_FORMAT);
        jreq.setRenderer("emailarticles");
        jreq.setShowLinks(getIncludeTractionLinks());
        return jreq;
    }
}
