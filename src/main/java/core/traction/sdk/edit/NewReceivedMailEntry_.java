/*
 * Builds and submits an entry, or a comment reply, from a received mail message, on top of the
 * NewEntry_ submission steps. The static factory checks email authoring permission for new
 * top-level posts that are not mbox imports, and when a reply target is given it binds the entry
 * to that target before setting the entry style. Parsed headers collect in a HeaderTracker, which
 * keeps a per-name map for lookups and an arrival-ordered list that is later written to the
 * record. During submission, preProcess runs text-to-HTML conversion, reply cleanup, mail filters,
 * entry filters, the project check and final HTML escaping in that order.
 * applyContentTransformation may replace content it cannot transform with a saved HTML file, which
 * storeAttachments tries to keep even when other attachments are discarded.
 */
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

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.journal.record.EmailHeaderField;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.sdk.mail.input.FilterContext_;
import core.traction.sdk.mail.input.MessageParts_;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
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
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

/**
 * This class implements the procedure of creating and saving new entries
 * based on a mail message.
 * <p>
 * In addition to the inherited behavior from {@link NewEntry_}, this class:
 * <ol>
 * <li>Creates new entries, given content from a mail message.</li>
 * <li>Creates a new comment reply to a specified entry, given content
 * from a mail message.</li>
 * <li>Runs mail filters on the post.</li>
 * </ol>
 */
public final class NewReceivedMailEntry_
    extends NewEntry_
    implements NewReceivedMailEntry
{
    /**
     * Handed to every mail filter's process call; its mbox-import flag skips permission checks,
     * and its server-mailbox flag adds the server-wide filters.
     */
    private final FilterContext_ filterContext;
        
    /**
     * Supplies the text-only-body flag that gates both plain-text conversions, and the
     * IncomingMessage given to mail filters.
     */
    private final MessageParts parts;
    
    /**
     * Filled by addEmailHeader and setEmailHeader, read back by getMessageID and getEmailHeader,
     * and copied into the record by storeEmailHeaders.
     */
    private final HeaderTracker headers = new HeaderTracker();
    
    /**
     * Null unless setRequestedPostDate succeeded; the base class reads it through
     * getRequestedPostDate.
     */
    private Date requestedPostDate;
    
    /**
     * If set, this temporary file contains the content of the message, as it 
     * was saved because it could not be loaded into content fields.  The 
     * user should be able to look at this file and can be notified about it
     * in the message content.
     */
    private TempFile savedContentAttachment;
    
    /**
     * Pairs the javax.mail Header with the record field built from that header and its raw line,
     * so the ordered list can yield either form.
     */
    private static final class ParsedEmailHeader {

        private final Header header;
        
        private final EmailHeaderField field;
        
        private ParsedEmailHeader( Header header, EmailHeaderField field )
        {
            this.header = header;
            this.field = field;
        }
        
        public static ParsedEmailHeader createInstance( Header header, String headerLine )
        {
            return new ParsedEmailHeader( header, EmailHeaderField.fromProcessedAndRawHeader( header, headerLine ) );
        }

        public final Header getHeader()
        {
            return header;
        }
        
        public final EmailHeaderField getField()
        {
            return field;
        }
        
        /**
         * Compares the parsed field names ignoring case, so "message-id" matches "Message-ID"; a
         * null other gives false. set uses it to drop earlier headers from the list.
         */
        public final boolean hasSameName( ParsedEmailHeader other )
        {
            if( other == null ) {
                return false;
            }
            return Strings.CI.equals( this.field.name, other.field.name );
        }
    }
    
    /**
     * Keeps two views in step: name2header, keyed by the exact header name, answers lookups, and
     * list keeps every header in arrival order for output. Lookups are case-sensitive, while set
     * removes all case variants of a name.
     */
    private static final class HeaderTracker
    {
        private final Map<String, ArrayList<Header>> name2header = new HashMap<>();
        private final List<ParsedEmailHeader> list = new ArrayList<>();
        
        /**
         * Appends without touching earlier headers of the same name. For example, two Received
         * lines give a two-element list under "Received" and two list entries.
         */
        public final void add( Header h, String headerLine )
        {
            String name = h.getName();
            ArrayList<Header>  forName = 
                name2header.computeIfAbsent( 
                    name, k -> new ArrayList<>() );
            forName.add(h);
            list.add( ParsedEmailHeader.createInstance( h, headerLine ) );
        }
        
        /**
         * Replaces every header with this name. Trace: with stored keys "Subject" and "SUBJECT",
         * setting "Subject: x" clears the "Subject" list, drops the "SUBJECT" key, removes both
         * old entries from list, then adds the new header.
         */
        public final void set( Header h, String headerLine )
        {
            String name = h.getName();
            ArrayList<Header> forName = name2header.get(name);
            ParsedEmailHeader parsed = ParsedEmailHeader.createInstance( h, headerLine );
            // Either branch leaves an empty list registered under the exact name; the key removal
            // below skips that key because of the !k.equals( name ) test.
            if ( forName == null ) {
                forName = new ArrayList<>();
                name2header.put( name, forName );
            } else {
                forName.clear();
            }
            // Removes every stored header whose name matches case-insensitively, from the
            // lookup map as well as from the list.
            name2header.keySet().removeIf( k -> !k.equals( name ) && StringUtils.equalsIgnoreCase( k, name ) );
            // Runs before the new header is appended, so the header just parsed is not removed
            // with the old ones.
            list.removeIf( parsed::hasSameName );
            forName.add(h);
            list.add( parsed );
        }
   
        /**
         * The map lists are never empty, because add and set always append right after creating or
         * clearing one, so getFirst has an element. An unknown or differently cased name gives
         * null.
         */
        public final String getOneValue( String name )
        {
            ArrayList<Header> forName = name2header.get(name);
            if ( forName == null ) {
                return null;
            } else {
                return forName.getFirst().getValue(); // Use the first, if there are multiple
            }
        }
        
        /**
         * Values come back in insertion order; an unknown name gives null rather than an empty
         * list.
         */
        public final List<String> getAllValues( String name )
        {
            ArrayList<Header> headers4name = name2header.get(name);
            if ( headers4name == null ) {
                return null;
            } else {
                return headers4name.stream()
                    .map( Header::getValue )
                    .collect( Collectors.toList() );
            }
        }

        /**
         * Built from list, so order across different names is kept; a header replaced through set
         * moves to the end. Each call returns a new list.
         */
        public final List<Header> getAll()
        {
            return list.stream()
                .map( ParsedEmailHeader::getHeader )
                .collect( Collectors.toList() );
        }

        /**
         * Same order as getAll, so the record receives headers in arrival order.
         */
        public final Collection<EmailHeaderField> getEmailHeaderFields()
        {
            return list.stream()
                .map( ParsedEmailHeader::getField )
                .collect( Collectors.toList() );
        }
    }
    
    
    /**
     * @return a temporary file to hold the content provided.
     */
    public static final TempFile makeHTMLFileFromContent( String content, Context ctx )
    {
        // Writes the content as UTF-8 into a temporary file named original-message.html with the
        // HTML media type, owned by the context user. On an IOException or RuntimeException it
        // logs, closes and deletes any partly made file and returns null, so callers must handle
        // null.
        TempFile savedBody = null;
        try {
            FileData metadata = FileData.createFromFileNameAndContentType(
                "original-message.html", MediaType.HTML_UTF_8.toString() );
            
            FileFactory.TempFileParameters params = new FileFactory.SimpleTempFileParameters(
                IOUtil.getStringAsUtf8InputStream( content ), metadata, false, (User_)ctx.getUser(), "original-message", "html" );
            savedBody = Engine.files.createNewTempFile( params );
            // The stream is closed before save; the catch block repeats the close before delete
            // when a later step fails.
            IOUtil.close( savedBody );
            savedBody.save();
            return savedBody;
        } catch( IOException | RuntimeException e ) { 
            Debug.logWarning( Debug.mail, e, "Unable to write file from emailed content" );
            if( savedBody != null ) {
                IOUtil.close( savedBody );
                savedBody.delete();
            }
            return null;
        }
    }

    /**
     * Creates, per a specific {@link FilterContext_} and {@link MessageParts} object.
     */
    public static final NewReceivedMailEntry_ createNewNormalReceivedMailEntry( 
        Context ctx, Project project, TractionId replyTarget, FilterContext_ filterContext, MessageParts_ parts )
        throws AuthenticationException
    {
        // Required because checkPermissions and getMailFilters dereference it without a null
        // check.
        Objects.requireNonNull( filterContext, "FilterContext" );
        
        // Only new top-level posts outside mbox import are checked here; replies are checked later
        // in checkPermissions against their comment target.
        if( replyTarget == null && !filterContext.isMboxImport() ) {
            ctx.getSecurityManager().checkAuthorEmailX( project );
        }

        NewReceivedMailEntry_ ret = new NewReceivedMailEntry_( (Context_)ctx, (Project_)project, filterContext, parts );
        if( replyTarget != null  ) {
            try {
                // An out-of-range target is logged and skipped, so the named-account step below
                // does not run for it; initEntryStyle still runs afterwards.
                ret.initCommentTargetForIncomingEmail( (TractionId_)replyTarget, filterContext.isMboxImport() );
                ret.updateLinkByNameFlags( false, false );
                
                if( ctx.getUser().isNamedAccount() ) {
                    // Hide the meta-data.
                    Debug.edit.println( "This new mail entry reply is being a named user; setting mail header volume to none." );
                    // Named accounts replying by email get no mail metadata shown on the entry.
                    ret.setHeaderVolume( Entry.MetadataDisplayVolume.NONE );
                }                
            } catch( EntryOutOfRangeException e ) {
                Debug.logWarning( Debug.mail, e, "Ignoring invalid reply target " + replyTarget );
            }
        }
        ret.initEntryStyle();
        return ret;
    }
        
    private static final Set<MailFilter> getServerMailFilters()
    {
        // Server-wide filters come from the journal data interpreter; they are used only for mail
        // that arrived through the server mailbox.
        return ServerAdmin.getJournalInfo().getJournalDataInterpreter().getMailFilters();
    }    
    
    private NewReceivedMailEntry_( Context_ ctx, Project_ proj, FilterContext_ filterContext, MessageParts parts )
    {
        super( ctx, proj, 151, true, null );
        this.filterContext = filterContext;
        this.parts = parts;
    }

    @java.lang.Override
    public final void setRequestedPostDate( Date date )
    {
        // Checked in order: submission state, then import mode, then null. Calling this after
        // submission throws IllegalStateException even on an import server.
        if( getSubmissionStatus() != JournalOperation.SubmissionStatus.WAITING ) {
            throw new IllegalStateException( "The post date cannot be set after submission has already happened.");
        }
        
        if( !Engine.traction.getType().isImport() ) {
            throw new UnsupportedOperationException( "Setting the creation date of an entry is only supported during import." );
        }
                
        Objects.requireNonNull( date, "date" );
        requestedPostDate = date;
    }
    
    /**
     * @return a Message-ID, in its original form it appeared, e.g. including 
     * angle brackets &lt;&gt;, or null, if not present.
     */
    @java.lang.Override
    public final String getMessageID() 
    {
        // Looked up by the exact name "Message-ID" because the header map is case-sensitive; a
        // header stored as "Message-Id" is not found.
        return getEmailHeader( "Message-ID" );
    }
    
    @java.lang.Override
    public final void addEmailHeader( String emailHeaderLine )
    {
        // A line that headerLineToHeader cannot turn into a Header (null result) is dropped
        // without error.
        Header header = MailUtil.headerLineToHeader( emailHeaderLine );
        if ( header != null ) {
            headers.add( header, emailHeaderLine );
        }
    }   
    
    @java.lang.Override
    public final void setEmailHeader( String emailHeaderLine )
    {
        // Same parsing as addEmailHeader, but all earlier headers with this name, in any case, are
        // replaced.
        Header header = MailUtil.headerLineToHeader( emailHeaderLine );
        if ( header != null ) {
            headers.set( header, emailHeaderLine );
        }        
    }
    
    @java.lang.Override
    public final String getEmailHeader( String name )
    {    
        return headers.getOneValue( name );
    }
    
    @java.lang.Override
    public final List<Header> getEmailHeaders()
    {
        return headers.getAll();
    }
 
   /**
     * Adds the given users to the entry according to the entry class's mail
     * routing user directive rules.
     */
    public final void applyUserDirectives( Iterator<User> users )
    {
       // Returning early keeps the rule loop from calling next on an empty iterator.
       if( !users.hasNext() ) {
           return;
       }
       // Each rule takes the next user, and an ALL rule drains the rest. Example: users A, B, C
       // and rules R1 (not ALL) then R2 (ALL): R1 gets A, R2 gets B and C. With more rules than
       // users the loop ends once users run out.
       for( UserDirectiveRule rule : getEntryClass().getMailEntryRoutingUserDirectiveRules() ) {
           
           // Add at least one user to the rule
           addUserToEntry( rule, users.next() );
           
           // Examine the rule mode and continue adding users until finished.
           switch( rule.getMode() ) {
             case ALL:
                 while( users.hasNext() ) {
                     addUserToEntry( rule, users.next() );
                 }
                 break;
                 
             default:
                 break;
           }
                
           // Stops before the next rule would call next on an exhausted iterator.
           if( !users.hasNext() ) {
               break;
           }
       }
    }
    
    @java.lang.Override
    protected final void preProcess() throws SubmitException
    {
        // Content converted here is what reply cleanup, mail filters and entry filters then see;
        // the final escaping step acts only if the content is still plain text after all of them.
        applyTextToHtmlTransformation();
        
        applyReplyCleanup();
        
        applyMailFilters();
            
        applyEntryFilters();
        
        // Runs after mail and entry filters, so it checks whatever project state they leave.
        checkProjectX();
        
        applyMinimumHtmlSafeTextTransformation();
    }
    
    @java.lang.Override
    protected final Date getRequestedPostDate()
    {
        return requestedPostDate;
    }        
    
    @java.lang.Override
    protected final void storeAttachments()
    {
        // Without ADD_ATTACHMENTS, received attachments are discarded, but a saved content file
        // may still be stored.
        if( getSecurityManager().checkPermissionQ( getProject(), Permission.ADD_ATTACHMENTS ) ) {
            super.storeAttachments();
        } else {
            onNoAttachmentsAllowed();
        }
    }
    
    @java.lang.Override
    protected final void checkPermissions() 
        throws AuthenticationException
    {
        // Mbox imports also skip the entry class conditions below, not only the security manager
        // checks.
        if( filterContext.isMboxImport() ) {
            // Mbox imports are posted without permission checks.
            return;
        }

        TractionId commentTargetId = getCommentTargetId();
        // No target means a new entry: the author-email permission is checked, then the entry
        // class decides on a read-only forwarding wrapper of this entry. Otherwise comment-email
        // permission and the class's canComment rule both apply.
        if( commentTargetId == null ) {
            getSecurityManager().checkAuthorEmailX( proj );
            
            if( !getEntryClass().canAuthorByEmail( ForwardingNewReceivedMailEntry.createReadOnlyInstance( this ) ) ) {
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException( 
                    "You are not allowed to create entries by email using the " + getEntryClass().getDisplayName() + " entry class."
                );
            }
        } else {
            getSecurityManager().checkCommentEmailX( commentTargetId, proj, publishOnSubmit() );

            if( !getEntryClass().canComment( ctx, commentTargetId, proj ) ) {
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException( 
                    "You are not allowed to create comments or replies using the " +
                    getEntryClass().getDisplayName() + " entry class."
                );
            }
        }
    }
    
    @java.lang.Override
    protected void setRecordEntryProperties( NewContentEntryRecord record )
        throws SubmitException
    {
        // Headers are stored after the base properties, on the same record.
        super.setRecordEntryProperties( record );
        storeEmailHeaders( record );
    }
    
    @java.lang.Override
    protected final void applyContentTransformation()
    {
        // Steps: email cleanup on title and content, normalization (content wrapping follows
        // hasAutomaticLineWrapping), then the restrictive inputEmail transformer for users without
        // author permission. Any TransformationException moves to the fallback below.
        String finalContent = getContent();
        String finalTitle = getTitle();
        
        Transformer emailCleanup = Transformer.inputEmailCleanup();
        try {
            finalTitle = emailCleanup.transform( finalTitle );        
            finalContent = emailCleanup.transform( finalContent );
                
            // Normalize the title and content.
            finalTitle = Transformer.getNormalizedContent( finalTitle, false, true );
            
            finalContent = Transformer.getNormalizedContent( finalContent, false, hasAutomaticLineWrapping() );
            
            if( !getSecurityManager().checkAuthorQ( getProject() ) ) {
                // Users without author permission get the restricted email transformation.
                Transformer inputEmail = Transformer.inputEmail();
                finalTitle = inputEmail.transform( finalTitle );        
                finalContent = inputEmail.transform( finalContent );
            }
        } catch( TransformationException te ) {
            Debug.logWarning( te, "Unable to transform email message content" );
            
            // Save the original message body to a file and replace the content with an error message.
            savedContentAttachment = makeHTMLFileFromContent( finalTitle + "\r\n\r\n" + finalContent, ctx );
            if( savedContentAttachment != null ) {
                addAttachment( savedContentAttachment );
            }
            
            finalTitle = i18n.core( "mail_error_message_content_nested_too_deep_for_post_title" );
            // The body cites the attachment number and a JavaScript-literal filename; if the file
            // could not be created, the body is empty.
            finalContent = savedContentAttachment == null ? "" : i18n.core( "mail_error_message_content_nested_too_deep_for_post_body",
                new String[]{ String.valueOf( savedContentAttachment.getNumber() ), JavaScriptUtil.getJavascriptLiteral( savedContentAttachment.getFilename() ) } );           
        }        
        
        setTitle( finalTitle );
        setContent( finalContent );
        // Only when the entry class opts in: blank content, or content where text_extract_find_any
        // finds nothing, is replaced by the title.
        if( getEntryClass().useSubjectAsContentOfMailEntryOnEmptyMessage() ) {
            if( contentAppearsToBeEmpty() ) {
                makeContentFromTitle( true );
            } 
        }
    }
    
    @java.lang.Override
    protected final String debugDescription()
    {
        if( isComment() ) {
            return "new emailed comment on " + getCommentTargetId();
        } else {        
            return "new received email entry";
        }
    }
    
    /**
     * Adds the entry class's default mail entry labels to the effective labels.
     */
    @Override
    protected Iterable<String> getEffectiveLabels()
    {
        // Concatenation does not remove labels that appear in both sources.
        return Iterables.concat( super.getEffectiveLabels(), getEntryClass().getDefaultMailEntryLabelsRapidSelectorFormat() );
    }
    
    private final void storeEmailHeaders( NewContentEntryRecord record )
    {
        record.addEmailHeaders( headers.getEmailHeaderFields() );
    }
    
    /**
     * Success switches the entry to HTML with automatic wrapping off; a RuntimeException is logged
     * and leaves content and format unchanged.
     */
    private final void applyTextToHtmlTransformation()
    {
        if( !parts.hasTextOnlyBody() ) {
            return;
        }
        Transformer emailTextToHtml = Transformer.inputEmailTextToHtml();
        // Skipping a no-op transformer keeps the content format plain, so
        // applyMinimumHtmlSafeTextTransformation escapes it later.
        if( emailTextToHtml.isNoOp() ) {
            return;
        }
        try {
            setContent( emailTextToHtml.transform( getContent() ) );
            setContentFormat( NewContentEntry.ContentFormat.HTML );
            setAutomaticLineWrappingActive( false );
        } catch( RuntimeException e ) {
            Debug.logError( e, "Unexpected failure of quoted content conversion in text-only message" );
        }        
    }
    
    private final void applyMinimumHtmlSafeTextTransformation()
    {
        //
        // Text-only messages still in plain text are escaped and stored as HTML.
        //
        if( !parts.hasTextOnlyBody() ) {
            return;
        }
        // Still plain here, for instance, when the earlier text-to-HTML step was a no-op or
        // failed; the text is then escaped as literal HTML.
        if( !isPlainText() ) {
            return;
        }
        try {
            setContent( HtmlUtil.getLiteralText( getContent() ) );
            setContentFormat( NewContentEntry.ContentFormat.HTML );
            setAutomaticLineWrappingActive( false );
        } catch( RuntimeException e ) {
            Debug.logError( e, "Unexpected failure of quoted content conversion in text-only message" );
        }        
    }    
    
    /**
     * Cleans up the content of messages received as a reply.
     */
    private final void applyReplyCleanup()
    {
        // Runs only for comments; if the cleanup throws, the content stays as it was.
        if( !isComment() ) return;
        
        Debug.edit.println( "Cleaning up message that was received as a reply to ", getCommentTargetId() );
        try {
            setContent( Transformer.inputExplicitEmailReplyCleanup().transform( getContent() ) );
        } catch( Exception e ) { 
            Debug.logWarning( Debug.mail, e, "Unable to transform email reply message content cleanup" );
        }
    }

    private final void applyMailFilters() throws SubmitException
    {
        // One IncomingMessage is built and shared by every filter. A RuntimeException from one
        // filter is logged and the rest still run; a SubmitException is not caught here and stops
        // the remaining filters.
        IncomingMessage incomingMessage = parts.getIncomingMessage( this );
        for( MailFilter f : getMailFilters() ) {
            try {
                f.process( filterContext, incomingMessage );
            } catch( RuntimeException e ) {
                Debug.logWarning( Debug.mailfilter, e, "Unexpected error processing mail filter " + f );
            }
        }
    }
    
    /**
     * Server filters come first when the mail came from the server mailbox, then project filters;
     * a filter in both sets runs once, at its first position.
     */
    private final Set<MailFilter> getMailFilters()
    {
        // Keep these ordered.
        Set<MailFilter> mailFilters = new LinkedHashSet<MailFilter>();
        if( filterContext.wasFromServerMailbox() ) {
            mailFilters.addAll( getServerMailFilters() );
        }
        mailFilters.addAll( getProjectMailFilters() );
        return mailFilters;
    }

    private final Set<MailFilter> getProjectMailFilters()
    {
        return getProjectSettings().getMailFilters();
    }
    
    /**
     * @return whether the content appears to be empty.
     */
    private final boolean contentAppearsToBeEmpty()
    {
        // No content.
        String content = getContent();
        // Blank content counts as empty without running the transformer.
        if( StringUtils.isBlank( content ) )
            return true;
        
        // The content is not empty if the transformer finds anything in it.
        String findAny = Transformer.getTransformer( "text_extract_find_any" ).transform( content );
        // A result that does not parse as a boolean falls back to false, so the content is treated
        // as empty.
        if( NativeTypeConversion.stringToBoolean( findAny, false ) ) {
            return false;
        }
        
        return true;
    }

    /**
     * Uses the title as the content and, if the entry class asks for it,
     * derives the title from a snippet of that content.
     */
    private final void makeContentFromTitle( boolean forceUntitled )
    {
        // After setContent, getTitle still returns the old title, which now equals the content, so
        // the snippet-based title is derived from that same text.
        setContent( getTitle() );
        if( getEntryClass().useContentSnippetAsDefaultTitle() ) {
            setTitle( getTitleFromHtmlContentSnippet( getTitle(), forceUntitled ) );
        }
    }
    
    /**
     * Discards the received attachments when the user may not add attachments,
     * keeping only the saved message content file, if there is one.
     */
    private final void onNoAttachmentsAllowed()
    {
        // Without a saved file, every received attachment's temporary file is deleted and the list
        // cleared. With one, the last attachment is treated as the saved file. Example: 3 received
        // plus the saved one make 4, so the first 3 are deleted and only the saved file is kept.
        List<FileData> attachments = getAttachments();
        int existingAttachmentCount = attachments.size();

        // Delete the attachments possibly received from the email.
        if( savedContentAttachment == null ) {
            if( existingAttachmentCount > 0 ) {
                Debug.log.println( "User " + user.getName() + " is not allowed to add attachments in the " + getProject() + " space. " +
                    "Discarding " + existingAttachmentCount + " attachments received as part of their email message." );
                FileUtil.deleteTemporaryFiles( ctx, attachments );   
                clearAttachments();                
            }
        } else {
            List<FileData> justOne = ImmutableList.of( savedContentAttachment.getFileData() );
            if( existingAttachmentCount > 1 ) {
                Debug.log.println( "User " + user.getName() + " is not allowed to add attachments in the " + getProject() + " space. " +
                    " Discarding " + ( existingAttachmentCount-1 ) + " attachments receivd as part of their email message." );
                FileUtil.deleteTemporaryFiles( ctx, attachments.subList( 0, existingAttachmentCount-1 ) );
                setAttachments( justOne );
            }
            // Runs even when the count is 1, that is when only the saved file is present.
            super.storeAttachments();
        }
    }
        
    private final void addUserToEntry( UserDirectiveRule rule, User user )
    {
        // Only EntryProperty rules do anything; other rule types leave the entry unchanged.
        switch( rule.getType() ) {
           case EntryProperty:
               String entryPropName = rule.getEntryPropertyName();
               GetPutProperty entryProps = getProperties();
               String entryPropValue = SimpleProperties.loadString( entryProps, entryPropName, null );
               // Builds a comma-separated list of user ids. Example: an unset property becomes
               // "17", and a second user makes it "17,42"; duplicate ids are not filtered.
               if( entryPropValue == null ) {
                   entryPropValue = String.valueOf( user.getId() );
               } else {
                   entryPropValue = entryPropValue + "," + user.getId();
               }
               SimpleProperties.saveString( entryProps, entryPropName, entryPropValue );
               break;
               
           default:
               break;
       }
    }
}
