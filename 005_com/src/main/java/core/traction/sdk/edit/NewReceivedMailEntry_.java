package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.net.MediaType;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalOperation;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.IncomingMessage;
import com.bralatix.sdk.mail.MailFilter;
import com.bralatix.sdk.mail.MessageParts;
import com.bralatix.sdk.mail.input.UserDirectiveRule;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaScriptUtil;
import com.bralatix.sdk.util.MailUtil;
import com.bralatix.sdk.util.TransformationException;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ArraysUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.sdk.mail.input.FilterContext_;
import core.traction.sdk.mail.input.MessageParts_;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.mail.Header;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

/**
 * Builds a new entry from a received email message. Email headers are kept in arrival order and
 * stored on the record. Before submission, the content is converted, filtered and
 * permission-checked in a fixed order.
 */
public final class NewReceivedMailEntry_ extends NewEntry_ implements NewReceivedMailEntry {

    /**
     * Create a HTML file from the given content.  Returns null if the file could not be written.
     */
    public static final TempFile makeHTMLFileFromContent( String content, Context ctx ) {

        // Declared outside the try so that the catch can close and delete a partly written file.
        TempFile savedBody = null;
        try {
            FileData meta = FileData.createFromFileNameAndContentType( "original-message.html", MediaType.HTML_UTF_8.toString() );
            FileFactory.TempFileParameters p = new FileFactory.SimpleTempFileParameters(
                    IOUtil.getStringAsUtf8InputStream( content ),
                    meta,
                    false,
                    (User_) ctx.getUser(),
                    "original-message",    // prefix
                    "html" );
            // From here on, any failure must clean up the temp file. That is why the catch also
            // covers RuntimeException and not only IOException.
            savedBody = Engine.files.createNewTempFile( p );
            // Close early
            IOUtil.close( savedBody );
            // Commit temp file to disk
            savedBody.save();
            return savedBody;
        } catch ( IOException | RuntimeException e ) {
            // Failures are logged and swallowed, and the caller gets null. Callers must be ready
            // for a null result.
            Debug.logWarning( Debug.mail, e, "Unable to write file from emailed content" );
            if ( savedBody != null ) {
                IOUtil.close( savedBody ); // just in case
                savedBody.delete();
            }
        }
        return null;
    }

    /**
     * Builds an entry for a received message. It is a reply when reply_id is non-null and a new
     * entry otherwise. The entry style is initialized in both cases.
     */
    public static final NewReceivedMailEntry_ createNewNormalReceivedMailEntry(Context ctx,
                                                                               Project proj,
                                                                               TractionId reply_id,
                                                                               FilterContext_ fctx,
                                                                               MessageParts_ parts)
            throws AuthenticationException
    {
        // Fails fast, because both the permission check and the constructor depend on the filter
        // context.
        Objects.requireNonNull( fctx, "FilterContext");

        // New (non-reply) entries require permission to author by email in this
        // space, except during mbox import.
        if ( reply_id == null && !fctx.isMboxImport() ) {
            // Replies skip this check here and are checked later in checkPermissions against the
            // comment target.
            ctx.getSecurityManager().checkAuthorEmailX( proj );
        }

        // create the entry from the parts
        NewReceivedMailEntry_ ret =
                new NewReceivedMailEntry_( (Context_)ctx, (User_) ctx.getUser(), (Project_) proj, fctx, parts );

        // Make the entry a reply to the target; an invalid target is ignored.
        if ( reply_id != null ) {
            try {
                // If the target is out of range, an exception is thrown. The entry then falls
                // through as a non-reply, and checkPermissions will apply the author-by-email
                // rules.
                ret.initCommentTargetForIncomingEmail( reply_id, fctx.isMboxImport() );

                ret.updateLinkByNameFlags( false, false );

                // if replying from a named account, turn off the mail headers
                if ( ctx.getUser().isNamedAccount() ) {
                    Debug.edit.println(
                            "This new mail entry reply is being a named user; setting mail header volume to none.");
                    // Named accounts hide the email header metadata on their replies.
                    ret.setHeaderVolume( Entry.MetadataDisplayVolume.NONE );
                }
            } catch ( EntryOutOfRangeException e ) {
                Debug.logWarning( Debug.mail, e, "Ignoring invalid reply target " + reply_id );
            }
        }

        // Do this regardless of whether it is a comment or not
        ret.initEntryStyle();

        return ret;
    }

    private static final MailFilter[] getServerMailFilters() {
        return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailFilters();
    }

    @Override
    public final void setRequestedPostDate( Date date ) {
        // The date may only change before submission. Setting it afterwards would have no effect
        // on the posted record.
        if ( this.getSubmissionStatus()!=JournalOperation.SubmissionStatus.WAITING ) {
            throw new IllegalStateException( "The post date cannot be set after submission has already happened." );
        }
        // Post dates can be overridden only when the server runs as an import.
        if ( !(Engine.traction.getType().isImport()) ) {
            throw new UnsupportedOperationException("Setting the creation date of an entry is only supported during import.");
        }
        Objects.requireNonNull(date, "date");
        this.requestedPostDate = date;
    }

    @Override
    public final String getMessageID() {
        return getEmailHeader( "Message-ID" );
    }

    @Override
    public final void addEmailHeader( String emailHeaderLine ) {
        // Lines that cannot be parsed into a header are ignored silently.
        final Header header = MailUtil.headerLineToHeader( emailHeaderLine );
        if ( header == null ) {
            return;
        }
        // Appends the header. Any earlier headers with the same name are kept.
        headers.add( header, emailHeaderLine );
    }

    @Override
    public final void setEmailHeader( String emailHeaderLine ) {
        final Header header = MailUtil.headerLineToHeader( emailHeaderLine );
        if ( header == null ) {
            return;
        }
        // Replaces every earlier header with this name by the new one, and moves it to the end of
        // the order.
        headers.set( header, emailHeaderLine );
    }

    @Override
    public final String getEmailHeader( String name ) {
        // Returns the first value added under the exact name given, or null if there is none.
        return headers.getOneValue( name );
    }

    @Override
    public final List<Header> getEmailHeaders() {
        return headers.getAll();
    }

    /**
     * Based on the routing, apply user directives to this entry.
     */
    public final void applyUserDirectives( Iterator<User> matchedUserEntities ) {
        // With no matched users, no rule is applied.
        if ( matchedUserEntities.hasNext()==false )
            return;
        // Rules consume users in order. For example, with rules [ONE, ALL] and users [a, b, c],
        // the first rule gets a and the second gets b and c. Once the users run out, the remaining
        // rules get nothing.
        for ( UserDirectiveRule directiveRule : getEntryClass().getMailEntryRoutingUserDirectiveRules() ) {
            // Each rule consumes at least one matched user.
            addUserToEntry( directiveRule, matchedUserEntities.next() );
            // A rule in ALL mode consumes the remaining users.
            switch ( directiveRule.getMode() ) {
                case ALL:
                    while ( matchedUserEntities.hasNext() ) {
                        User user = matchedUserEntities.next();
                        addUserToEntry( directiveRule, user );
                    }
                    break;
                default:
                // Stop below once the users are used up.
            }
            if ( matchedUserEntities.hasNext() == false )
                break;
        }
    }


    /**
     * The order matters. Text becomes HTML before the filters see the content. Filters may change
     * the space, so the space check runs after them. The final escape handles plain text that no
     * earlier step turned into HTML.
     */
    @Override
    protected final void preProcess() throws SubmitException {

        // Turn a text-only message body into HTML before the filters run.
        applyTextToHtmlTransformation();

        applyReplyCleanup();

        // server and space mail filters
        applyMailFilters();

        applyEntryFilters();

        // Verify that we are allowed to post to the currently set project
        // after the filters are processed.
        checkProjectX();

        // Apply basic text transformation.
        applyMinimumHtmlSafeTextTransformation();
    }

    @Override
    protected final Date getRequestedPostDate() {
        return this.requestedPostDate;
    }

    /**
     * Filters the attachments or disables them entirely based on space permissions.
     *
     * Check here if the user is allowed to add attachments and delete attachments
     * if they are not allowed. Log to logfile that the attachments that are
     * not allowed are deleted.
     *
     * We implement this by deleting the temporary files rather than adding them to
     * the entry.
     */
    @Override
    protected final void storeAttachments() {
        // If the sender lacks the attachment permission, the received files are dropped. Only the
        // saved copy of an untransformable message body is kept.
        if ( this.getSecurityManager().checkPermissionQ(getProject(), Permission.ADD_ATTACHMENTS) ) {
            // The user is allowed for this project, so we can add them
            super.storeAttachments();
        } else {
            // keep only the saved message body file, if there is one, and
            // delete the other attachments
            onNoAttachmentsAllowed();
        }
    }


    /**
     * Check X-permissions by either author_by_email or
     * comment_by_email and throw a specific exception if the entry class
     * is not allowed to accept emails.
     */
    @Override
    protected final void checkPermissions() throws AuthenticationException {
        // No checks for mbox imports.
        if ( filterContext.isMboxImport() ) {
            // Mbox imports bypass both the email permission checks and the entry-class checks.
            return;
        }

        final TractionId commentTargetId = this.getCommentTargetId();

        // First, check comment as separate from author.
        if ( commentTargetId==null ) {
            this.getSecurityManager().checkAuthorEmailX( this.proj );
            // Then check whether the entry class accepts entries by email.
            if ( !getEntryClass().canAuthorByEmail( ForwardingNewReceivedMailEntry.createReadOnlyInstance( this ) ) ) {
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
                        "You are not allowed to create entries by email using the "
                                + getEntryClass().getDisplayName() + " entry class." );
            }
        } else {
            // Replies need comment-by-email permission on the target, not author permission in the
            // space.
            this.getSecurityManager().checkCommentEmailX( commentTargetId, this.proj, this.publishOnSubmit() );
            if ( !getEntryClass().canComment( this.ctx, commentTargetId, this.proj ) ) {
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
                        "You are not allowed to create comments or replies using the "
                                + getEntryClass().getDisplayName() + " entry class." );
            }
        }
    }


    /**
     * NewReceivedMailEntry_ - passes on the headers
     */
    @Override
    protected void setRecordEntryProperties( NewContentEntryRecord v ) throws SubmitException {
        super.setRecordEntryProperties( v );
        this.storeEmailHeaders( v );
    }


    /**
     * Pairs a parsed header with its record field form, so the stored record keeps the raw line.
     */
    private static final class ParsedEmailHeader {

        private final Header header;
        private final EmailHeaderField field;

        private ParsedEmailHeader( Header header, EmailHeaderField field ) {
            this.header = header;
            this.field = field;
        }

        public static ParsedEmailHeader createInstance( Header header, String headerLine ) {
            return new ParsedEmailHeader( header, EmailHeaderField.fromProcessedAndRawHeader( header, headerLine ) );
        }

        public final Header getHeader() {
            return this.header;
        }

        public final EmailHeaderField getField() {
            return this.field;
        }

        public final boolean hasSameName( ParsedEmailHeader other ) {
            if ( other == null ) {
                return false;
            }
            // Header names are compared without regard to case, so set() removes variants such as
            // "message-id" from the ordered list.
            return StringUtils.equalsIgnoreCase( this.field.name, other.field.name );
        }

    }

    /**
     * Tracks headers two ways. The map is keyed by exact name for lookups. The list keeps arrival
     * order for output and storage.
     */
    private static final class HeaderTracker {

        private final Map<String /* matched case name */, ArrayList<Header>> name2header =
                new HashMap<>();

        /** Use this list instead of the map to keep the headers in their original order. */
        private final List<ParsedEmailHeader> list =
                new ArrayList<>();

        public final void add( Header header, String headerLine ) {
            String name = header.getName();
            ArrayList<Header> headers = name2header.computeIfAbsent( name, k -> {
                return new ArrayList<>();
            } );
            headers.add( header );
            this.list.add( ParsedEmailHeader.createInstance( header, headerLine ) );
        }

        public final void set( Header header, String headerLine ) {
            String name = header.getName();
            // Both the map and the list drop earlier headers whose name matches ignoring case.
            ArrayList<Header> headers = name2header.get( name );
            ParsedEmailHeader parsedHeader = ParsedEmailHeader.createInstance( header, headerLine );
            if ( headers == null ) {
                headers = new ArrayList<>();
                name2header.put( name, headers );
            } else {
                headers.clear();
            }
            name2header.keySet().removeIf( k -> !k.equals( name ) && StringUtils.equalsIgnoreCase( k, name ) );
            list.removeIf( parsedHeader::hasSameName );
            headers.add( header );
            list.add( parsedHeader );
        }

        public final String getOneValue( String name ) {
            ArrayList<Header> headers = name2header.get( name );
            if ( headers == null ) {
                return null;
            }
            // The list is never empty here, because every entry added to the map gets a header at
            // once.
            return headers.getFirst().getValue();
        }

        public final List<String> getAllValues( String name ) {
            ArrayList<Header> headers = name2header.get( name );
            if ( headers == null ) {
                // Returns null rather than an empty list when the name is unknown.
                return null;
            }
            return headers.stream()
                    .map( Header::getValue )
                    .collect( Collectors.toList() );
        }

        public final List<Header> getAll() {
            return this.list.stream()
                    .map( ParsedEmailHeader::getHeader )
                    .collect( Collectors.toList() );
        }

        public final Iterable<EmailHeaderField> getEmailHeaderFields() {
            // Each iteration streams the current list, so headers added later are included.
            return () -> {
                return this.list.stream()
                        .map( ParsedEmailHeader::getField )
                        .iterator();
            };
        }

    }


    /**
     * Cleans up and normalizes the emailed title and content.  If the content cannot
     * be transformed, the original message is saved as an attachment and replaced by
     * an explanatory message.  An empty body may be replaced by the subject.
     */
    @Override
    protected final void applyContentTransformation() {
        String finalContent = getContent();
        String finalTitle = getTitle();

        // Cleanup and normalization run on both the title and the content. The title is always
        // normalized with line wrapping on.
        Transformer transformer = Transformer.inputEmailCleanup();
        try {
            finalTitle = transformer.transform( finalTitle );
            finalContent = transformer.transform( finalContent );

            finalTitle = Transformer.getNormalizedContent( finalTitle, false,  true );
            finalContent = Transformer.getNormalizedContent( finalContent, false, hasAutomaticLineWrapping() );

            // If the sender is not allowed to author in this space, apply the
            // additional email input transformation.
            if ( !getSecurityManager().checkAuthorQ( getProject() ) ) {
                // Senders without author permission in the space get a stricter input
                // transformation on top of the cleanup.
                Transformer authorTransformer = Transformer.inputEmail();

                finalTitle = authorTransformer.transform( finalTitle );
                finalContent = authorTransformer.transform( finalContent );
            }


        } catch ( TransformationException te ) {
            Debug.logWarning( te, "Unable to transform email message content" );

            // Save the title and content to a file and attach it to the entry.
            savedContentAttachment = makeHTMLFileFromContent( finalTitle + "\r\n\r\n" + finalContent, ctx );
            // makeHTMLFileFromContent returns null on failure; then nothing is attached.
            if ( savedContentAttachment != null ) {
                addAttachment( savedContentAttachment );   // ensure that it's included in the entry
            }

            // update the content to indicate that the full body was saved as a file.
            finalTitle = i18n.core( "mail_error_message_content_nested_too_deep_for_post_title");
            finalContent = savedContentAttachment == null ? "" : i18n.core(
                    "mail_error_message_content_nested_too_deep_for_post_body",
                    new String[] {
                            String.valueOf( savedContentAttachment.getNumber() ),
                            JavaScriptUtil.getJavascriptLiteral( savedContentAttachment.getFilename() )
                    }
            );
        }

        setTitle( finalTitle );
        setContent( finalContent );

        // If the entry class asks for it, use the subject as the content
        // when the body appears empty.
        if ( getEntryClass().useSubjectAsContentOfMailEntryOnEmptyMessage() && this.contentAppearsToBeEmpty() ) {
            // The subject becomes the body. If the class also uses snippet titles, the title is
            // rebuilt from it as untitled.
            makeContentFromTitle( true );
        }
    }

    @Override
    protected final String debugDescription() {
        if ( hasCommentTarget() ) {
            return "new emailed comment on " + getCommentTargetId();
        }
        return "new received email entry";
    }


    @Override
    protected Iterable<String> getEffectiveLabels() {
        // Email entries add the entry class's default mail labels to the normal labels.
        return Iterables.concat(
                super.getEffectiveLabels(),
                getEntryClass().getDefaultMailEntryLabelsRapidSelectorFormat() );
    }

    private final void storeEmailHeaders( NewContentEntryRecord record ) {
        record.addEmailHeaders( this.headers.getEmailHeaderFields() );
    }

    private final MessageParts parts;
    private final FilterContext_ filterContext;
    /**
     * File holding the original message when its content could not be transformed.
     */
    private TempFile savedContentAttachment;

    private final HeaderTracker headers = new HeaderTracker();

    /** Set when the date is supplied via the API. */
    private Date requestedPostDate;


    private NewReceivedMailEntry_(
            Context_ ctx,
            User_ user,
            Project_ proj,
            FilterContext_ fctx,
            MessageParts parts
    ) {
        // The value 151 and the flag are passed to the base constructor unchanged.
        super(ctx,
                user,
                proj,
                151,
                true
        );
        this.filterContext = fctx;
        this.parts = parts;
    }


    /**
     * If the message has only a text body, convert it to HTML and turn off
     * automatic line wrapping.
     */
    private final void applyTextToHtmlTransformation() {

        // Only text-only messages are converted here. Multipart or HTML bodies keep their format.
        if ( !this.parts.hasTextOnlyBody() ) {
            return;
        }

        Transformer transformer = Transformer.inputEmailTextToHtml();
        // get out immediately if we have nothing to do
        if ( transformer.isNoOp() ) {
            return;
        }
        try {
            setContent( transformer.transform( getContent() ) );
            setContentFormat( NewContentEntry.ContentFormat.HTML );
            // Line breaks are now expressed in HTML, so automatic wrapping would double them.
            setAutomaticLineWrappingActive( false );
        } catch ( RuntimeException e ) {
            // A failed conversion leaves the plain text in place, and
            // applyMinimumHtmlSafeTextTransformation escapes it later.
            Debug.logError( e, "Unexpected failure of quoted content conversion in text-only message");
        }
    }

    /**
     * Go through a simple escape pass if this is a text-only message
     * whose content is still plain text.
     */
    private final void applyMinimumHtmlSafeTextTransformation() {
        // This runs only when the content is still plain text, for example when the text-to-HTML
        // transformer is a no-op or failed.
        if ( this.parts.hasTextOnlyBody() && this.isPlainText() ) {
            try {
                setContent( HtmlUtil.getLiteralText( getContent() ) );
                setContentFormat( NewContentEntry.ContentFormat.HTML );
                setAutomaticLineWrappingActive( false );
            } catch ( RuntimeException e ) {
                Debug.logError( e, "Unexpected failure of quoted content conversion in text-only message");
            }
        }
    }

    private final void applyReplyCleanup() {
        // This only applies if we're attached to an entry as a reply.
        if ( !this.hasCommentTarget() ) {
            return;
        }

        Debug.edit.println( "Cleaning up message that was received as a reply to ", this.getCommentTargetId() );

        // Only the content is cleaned up; the title is left as it is.
        try {
            // Any failure leaves the reply content unchanged, and the entry is still created.
            this.setContent( Transformer.inputExplicitEmailReplyCleanup().transform( this.getContent() ) );
        } catch ( Exception e ) {
            Debug.logWarning( Debug.mail, e, "Unable to transform email reply message content cleanup" );
        }
    }


    private final void applyMailFilters() throws SubmitException {
        IncomingMessage m = parts.getIncomingMessage( this );
        for ( MailFilter f : getMailFilters() ) {
            try {
                f.process( filterContext, m );
            } catch ( RuntimeException e ) {
                // log these but ignore these; a failing filter should not
                // stop the entry from being created
                Debug.logWarning(Debug.mailfilter,
                        e,
                        "Unexpected error processing mail filter " + f
                );
            }
        }
    }

    private final Iterable<MailFilter> getMailFilters() {
        // A LinkedHashSet keeps server filters ahead of space filters. A filter present in both
        // lists runs only once.
        Set<MailFilter> ret = new LinkedHashSet<>();
        // server mail filters only apply to messages from the server mailbox
        if ( this.filterContext.wasFromServerMailbox() ) {
            // Server-wide filters apply only to mail that came in through the server mailbox.
            CollectionsUtil.copy( ArraysUtil.asList( getServerMailFilters() ), ret );
        }
        CollectionsUtil.copy( ArraysUtil.asList( getProjectMailFilters() ), ret );
        return ret;
    }

    private final MailFilter[] getProjectMailFilters() {
        return this.getProjectSettings().getMailFilters();
    }

    /**
     * Returns true if the content is blank or the text extraction transformer
     * finds no text in it.
     */
    private final boolean contentAppearsToBeEmpty() {

        // Blank content counts as empty without running the transformer.
        final String content = this.getContent();
        if ( StringUtils.isBlank( content ) ) {
            return true;
        }

        final Transformer textExtractTransformer = Transformer.getTransformer( "text_extract_find_any" );
        final String looksForText = textExtractTransformer.transform( content );
        // The transformer returns a boolean as a string. Anything that cannot be read as a boolean
        // counts as false, so the content is treated as empty.
        if ( NativeTypeConversion.stringToBoolean( looksForText, false ) ) {
            // The content appears to have text in it, so it is not blank.
            return false;
        }
        return true;
    }

    /**
     * Uses the title as the content, and optionally rebuilds the title
     * from a snippet of it.
     */
    private final void makeContentFromTitle( boolean forceUntitled ) {

        this.setContent( this.getTitle() );

        if ( getEntryClass().useContentSnippetAsDefaultTitle() ) {
            // Turn the content snippet into something okay as an
            // entry title.
            this.setTitle( getTitleFromHtmlContentSnippet( this.getTitle(), forceUntitled ) );
        }
    }

    private final void onNoAttachmentsAllowed() {
        final List<FileData> attachments = this.getAttachments();
        final int existingAttachmentCount = attachments.size();
        // With no saved body, every attachment is deleted and the list is cleared, so the files
        // are not deleted twice.
        if ( this.savedContentAttachment == null ) {
            // no saved message body; discard all attachments
            if ( existingAttachmentCount > 0 ) {
                // Log the removed attachments to the log
                Debug.log.println( "User " +
                        this.user.getName() +
                        " is not allowed to add attachments in the " +
                        this.getProject() +
                        " space. Discarding " +
                        existingAttachmentCount +
                        " attachments received as part of their email message." );
                // Removes all added files for this submission
                FileUtil.deleteTemporaryFiles( this.ctx, attachments );
                // Clear the list so the files are not deleted again later
                this.clearAttachments();
            }
        } else {
            // We have a saved message body file, so keep only that one
            final List<FileData> justOne = ImmutableList.of( this.savedContentAttachment.getFileData() );
            // The saved body is taken to be the last attachment, because it was added during
            // content transformation after the received files. For example, with 3 attachments,
            // indexes 0 and 1 are deleted and index 2 is kept.
            if ( existingAttachmentCount > 1 ) {
                // Log the removed attachments to the log
                Debug.log.println( "User " +
                        this.user.getName() +
                        " is not allowed to add attachments in the " +
                        this.getProject() +
                        " space.  Discarding " +
                        ( existingAttachmentCount - 1 ) +
                        " attachments receivd as part of their email message." );
                // Removes all added files for this submission, except the last one (the saved body)
                final List<FileData> toBeDeleted = attachments.subList( 0, existingAttachmentCount - 1 );
                FileUtil.deleteTemporaryFiles( this.ctx, toBeDeleted );
                // Keep only the saved body so the deleted files are not used again
                this.setAttachments( justOne );
            }
            // This always stores at least the saved body, even when there was nothing else to
            // discard.
            super.storeAttachments();
        }
    }

    private final void addUserToEntry( UserDirectiveRule rule, User user ) {
        switch ( rule.getType() ) {
            // Each matched user id is appended to the named entry property. For example, users 5
            // and 9 give "5,9". Other rule types add nothing.
            case EntryProperty: {
                final String entryPropName = rule.getEntryPropertyName();
                final GetPutProperty entryProps = this.getProperties();
                String entryPropValue = SimpleProperties.loadString( entryProps, entryPropName, null );
                // append the user id to a comma-separated list
                if ( entryPropValue == null )
                    entryPropValue = String.valueOf( user.getId() );
                else
                    entryPropValue += "," + user.getId();
                SimpleProperties.saveString( entryProps, entryPropName, entryPropValue );
                break;
            }
            default: {
                break;
            }
        }
    }

}
