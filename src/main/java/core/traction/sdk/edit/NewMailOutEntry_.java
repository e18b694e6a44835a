/*
 * Builds an outgoing email that forwards one or more existing entries, and records the send as a
 * new entry. createNewMailOutEntry checks the email-out permission, and also the author permission
 * when logging, then validates and deduplicates the targets before constructing the object. The
 * constructor takes its include defaults from user preferences. The forwarded HTML and text are
 * rendered once, on first use, by SDL templates that share one related-entry set. setupEmail then
 * wraps that content in container templates and attaches every file collected along the way. In
 * logging mode (record type 150) the user's title, content and attachments are stored; otherwise
 * the record holds RapidSelector tokens and no attachments, and the just-created entry is rebuilt
 * with this object's content.
 */
package core.traction.sdk.edit;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SimpleEntrySet;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.mail.EmailMessageFormat;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.LockableValueHolder;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.view.EntryFormat;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.view.SingleEntryFormat;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.sdk.event.EntryEventDispatcher;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

/**
 * Instances come only from createNewMailOutEntry, since the constructor is private.
 */
public final class NewMailOutEntry_ extends NewMailEntry_ implements NewMailOutEntry {

    //
    // Constants
    //

    /**
     * The token that acts as a placeholder for the title string in email log records.
     */
    public static final String TOKEN_NAME_EMAIL_RECORD_TITLE = "emailouttitle";

    /**
     * The token that acts as a placeholder for the body string in email log records.
     */
    public static final String TOKEN_NAME_EMAIL_RECORD_BODY = "emailoutbody";

    /**
     * The container templates wrap the user's message around the forwarded content in setBodyHtml
     * and setBodyText. The content templates render the forwarded entries themselves in
     * createForwardedContent and createPreviewContent.
     */
    private static final String SDL_TEMPLATE_SPEC_CONTAINER_HTML
        = "com.bralatix.sdl.emailout.emailarticles_html_container";

    private static final String SDL_TEMPLATE_SPEC_CONTAINER_TEXT
        = "com.bralatix.sdl.emailout.emailarticles_text_container";

    private static final String SDL_TEMPLATE_SPEC_CONTENT_HTML
        = "com.bralatix.sdl.emailout.emailarticles_html";

    private static final String SDL_TEMPLATE_SPEC_CONTENT_TEXT
        = "com.bralatix.sdl.emailout.emailarticles_text";

    //
    // Inner classes
    //

    /**
     * The rendered HTML and text content of the entries being sent.
     */
    private static final class ForwardedContent {

        /**
         * Built only by createForwardedContent. related is an immutable copy taken after both the
         * HTML and the text renderings have run. Each IncludedFiles holds what one rendering's
         * document scope collected, and setBodyHtml and setBodyText later attach these files to
         * the message.
         */
        private final ImmutableSet<TractionId> related;
        private final String htmlContent;
        private final String textContent;
        private final IncludeManager.IncludedFiles htmlIncludedFiles;
        private final IncludeManager.IncludedFiles textIncludedFiles;

        private ForwardedContent(
            ImmutableSet<TractionId> related,
            String htmlContent,
            String textContent,
            IncludeManager.IncludedFiles htmlIncludedFiles,
            IncludeManager.IncludedFiles textIncludedFiles)
        {
            this.related = related;
            this.htmlContent = htmlContent;
            this.textContent = textContent;
            this.htmlIncludedFiles = htmlIncludedFiles;
            this.textIncludedFiles = textIncludedFiles;
        }

        public final String getHtmlContent() {
            return htmlContent;
        }

        public final String getTextContent() {
            return textContent;
        }

        /**
         * The IDs of the related entries collected while rendering the content.
         */
        public final ImmutableSet<TractionId> getIncludedRelatedEntryIds() {
            return related;
        }

        public final IncludeManager.IncludedFiles getHtmlIncludedFiles() {
            return htmlIncludedFiles;
        }

        public final IncludeManager.IncludedFiles getTextIncludedFiles() {
            return textIncludedFiles;
        }
    }

    //
    // Static Methods
    //

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// RapidSelector Support
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Returns a RapidSelector token corresponding to the email record title.
     *
     * @see #TOKEN_NAME_EMAIL_RECORD_TITLE
     *
     */
    public static final String emailRecordTitleTokenRapidSelectorFormat() {
        return RsExpressionUtil.getRsToken(TOKEN_NAME_EMAIL_RECORD_TITLE);
    }

    /**
     * Returns a RapidSelector token corresponding to the email record body.
     *
     * @see #TOKEN_NAME_EMAIL_RECORD_BODY
     */
    public static final String emailRecordBodyTokenRadidSelectorFormat() {
        return RsExpressionUtil.getRsToken(TOKEN_NAME_EMAIL_RECORD_BODY);
    }

    /**
     * Appends a RapidSelector expression to the given buffer that selects any entry related to the
     * specified entry via the {@code emails} relationship.
     *
     * @param buff  the buffer to write the RapidSelector expression to
     * @param target  the entry to find related entries via the {@code emails} relationship
     */
    public static final void appendEmailsRelationshipRS(
        final StringBuilder buff,
        final TractionId target)
    {
        // addCustomRelationships writes the same expression text for each related entry, so the
        // two forms stay in step.
        buff.append(RsExpressionUtil.getInternalRsBlock("this +:response:emails " + target));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Single Entry Lookup
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @VisibleForTesting
    static final
    ImmutableList<EntryInfo<?, ?, ?, ?, ?, ?, ?>> getTargets(
        final Context context,
        final Set<? extends TractionId> requestedTargets)
        throws AuthenticationException
    {
        // Resolves the requested IDs to entry infos in iteration order and drops nulls and repeats
        // of the same entry-level ID. It throws when an ID is invalid, missing or unreadable, or
        // when nothing usable remains, so null or empty input always ends in
        // noEmailReplyTargetException.
        final var filteredTargets = new ImmutableList.Builder<EntryInfo<?, ?, ?, ?, ?, ?, ?>>();
        final var seen = new LinkedHashSet<TractionId>();
        final var security = ((Context_)context).security();

        if (requestedTargets != null) {
            // size counts the request as given, nulls and duplicates included. Example: {erasedId,
            // null} has size 2, so the erased entry is skipped, nothing remains, and the caller
            // gets noEmailReplyTargetException instead of the erased-target error.
            final int size = requestedTargets.size();

            for (final TractionId t : requestedTargets) {
                if (t == null) {
                    continue;
                }

                // An invalid ID fails the whole request at once instead of being skipped like a
                // null.
                if (!t.isValid()) {
                    throw SecurityExceptionUtil.noSuchEntryException(t);
                }

                // Remember which ones we saw based on entry-level ID.
                final var target = t.getOriginal().removeItem();
                // Two item IDs within the same entry reduce to one key here, so only the first of
                // them is looked up and sent.
                if (!seen.add(target)) {
                    continue;
                }

                final long fqid = target.getFqid();
                try {
                    // Throws EntryOutOfRangeException if there is no such entry.
                    final var entryInfo = Engine.meta.getEntryInfo(fqid);

                    // The read check runs before the erased test, so a caller who cannot read the
                    // entry gets a security exception and never learns that it was erased.
                    security.checkReadX(target, PermissionsTestModerationMode.PERMISSION);

                    if (entryInfo.isErased()) {
                        // A lone erased target is an error the caller sees. When there are several
                        // targets, erased ones are dropped and the rest are still sent.
                        if (size == 1) {
                            throw SecurityExceptionUtil.erasedEmailArticlesTargetException(target);
                        } else {
                            // ignore erased entry
                            continue;
                        }
                    }
                    filteredTargets.add(entryInfo);
                } catch (final EntryOutOfRangeException e) {
                    // Check read permission on the project first, so that a caller without access
                    // to the project learns nothing about whether the entry exists.
                    security.checkReadX(target.getProject());
                    throw SecurityExceptionUtil.noSuchEntryException(target);
                }
            }
        }

        // Empty means that none of the requested targets could be used.
        final var ret = filteredTargets.build();
        if (ret.isEmpty()) {
            throw SecurityExceptionUtil.noEmailReplyTargetException();
        }

        return ret;
    }

    static final
    ImmutableSet<TractionId> getOmitEntryIdsFromRelated(
        final Set<? extends TractionId> omitEntryIdsFromRelated)
    {
        // Unlike getTargets, this drops invalid IDs without throwing, and an empty result is not
        // an error.
        if (omitEntryIdsFromRelated == null) {
            return ImmutableSet.of();
        }
        return ImmutableSet.copyOf(
            omitEntryIdsFromRelated
                .stream()
                .filter(Objects::nonNull)
                .filter(TractionId::isValid)
                .iterator());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Creation Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static final NewMailOutEntry_ createNewMailOutEntry(
        final Context_ ctx,
        final Set<? extends TractionId> entryIdsToSend,
        final Project_ proj,
        final boolean logMessage,
        final Set<? extends TractionId> omitEntryIdsFromRelated,
        final UUID draftId)
        throws AuthenticationException
    {

        // Both permission checks run before getTargets, so a caller without email-out or author
        // rights learns nothing about the requested entries.
        ctx.getSecurityManager().checkEmailOutX();

        final int recordType;

        if (logMessage) {
            ctx.getSecurityManager().checkAuthorX(proj);
            // willLogUserSuppliedMessage, storeAttachments, getTitleForRecord,
            // getContentForRecord, setRecordAttachments and getJustCreatedEntry all branch on
            // whether this value is 150.
            recordType = 150;
        } else {
            recordType = 5;
        }

        // This is the only caller of the private constructor, so every instance holds a non-empty,
        // validated entries list returned by getTargets.
        return new NewMailOutEntry_(
            ctx,
            proj,
            recordType,
            draftId,
            createMessageWrapper(ctx),
            getTargets(ctx, entryIdsToSend),
            getOmitEntryIdsFromRelated(omitEntryIdsFromRelated));
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Instance Fields
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private final EntryFormat customEntryFormat = new SingleEntryFormat() {
        @Override
        public final Entry.MetadataDisplayVolume getMetadataDisplayVolume() {
            // Reads the field at each call, so a header volume set after construction reaches
            // every later rendering through createBaseJournalRequest. The superclass fallback
            // applies only while the field is null.
            final var custom = NewMailOutEntry_.this.getIncludeMetadataHeaderVolume();
            if (custom == null) {
                return super.getMetadataDisplayVolume();
            }
            return custom;
        }
    };

    /**
     * Non-empty and in request order. getActivityTarget and setDefaultTitle rely on getFirst()
     * finding an element.
     */
    private final ImmutableList<EntryInfo<?, ?, ?, ?, ?, ?, ?>> entries;
    private final ImmutableSet<TractionId> omitEntryIdsFromRelated;
    /**
     * forwarded() builds this on first use and keeps it afterwards. expirePreview does not reset
     * it, so the sent content reflects the include settings as they stood at that first call.
     */
    private ForwardedContent forwarded;
    private boolean includeLabels;
    private boolean includeRelated;
    /**
     * Cached preview HTML; null means getEmailContentPreview renders it again on the next call.
     */
    private String previewContent;

    /**
     * The metadata volume to use when including matadata in the message body. If {@code null} the
     * default volume will be used.
     *
     * @see NewMailOutEntry#setIncludeMetadataHeaderVolume(Entry.MetadataDisplayVolume)
     */
    private Entry.MetadataDisplayVolume includeHeaderVolume;

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private NewMailOutEntry_(
        final Context_ ctx,
        final Project_ proj,
        final int recordType,
        final UUID draftId,
        final MessageWrapper message,
        final ImmutableList<EntryInfo<?, ?, ?, ?, ?, ?, ?>> entries,
        final ImmutableSet<TractionId> omitEntryIdsFromRelated)
    {
        // Instance fields, customEntryFormat included, are assigned only after this call returns.
        super(ctx, proj, recordType, draftId, message);

        this.entries = entries;
        this.omitEntryIdsFromRelated = omitEntryIdsFromRelated;

        // setDefaultTitle reads entries, so it must run after the assignment above.
        setDefaultTitle(false);
        updateLinkByNameFlags(false, false);

        // set "Includes" checkbox defaults
        final GetProperty userProps = ctx.getPersonal().getPreferences().getProperties();
        // Each include flag starts from the user's preference for email articles.
        this.includeLabels = userProps.getBooleanProperty("emailarticles_includelabels_default");
        this.includeRelated = userProps.getBooleanProperty("emailarticles_includerelated_default");

        // See if there's a default for include header metadata volume
        final var code = userProps.getIntProperty("emailarticles_includeheaders_default");
        // An unrecognised code falls back to DEFAULT, whereas the setter maps null to NONE.
        this.includeHeaderVolume
            = Entry.MetadataDisplayVolume.fromCode(code, Entry.MetadataDisplayVolume.DEFAULT);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// NewMailOutEntry Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final SequencedSet<? extends TractionId> getEntriesToSend() {
        // Builds a fresh mutable set on each call, in the order of entries, so callers can change
        // it without affecting this object.
        return this.entries
            .stream()
            .map(EntryInfo::getTractionId)
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public final Set<TractionId> getEntriesToExcludeFromRelatedContent() {
        // Returns the immutable set built by getOmitEntryIdsFromRelated, so callers cannot alter
        // it.
        return this.omitEntryIdsFromRelated;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Activity Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final Target getActivityTarget() {
        // Uses only the first entry sent, paired with the project the record is posted to.
        return ctx
            .getSdkFactory()
            .getTargetFactory()
            .fromTractionIdAndReplyPostProject(this.entries.getFirst().getTractionId(), proj);
    }

    @Override
    public final Operation getActivityOperation() {
        return StandardOperation.ENTRY_EMAIL;
    }

    @Override
    public final boolean willLogUserSuppliedMessage() {
        // True only when createNewMailOutEntry was called with logMessage set.
        return recordType == 150;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Instance Property Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final boolean getIncludeLabels() {
        return includeLabels;
    }

    @Override
    public final void setIncludeLabels(final boolean includeLabels) {
        this.includeLabels = includeLabels;
        // Each include setter clears the cached preview, so the next preview reflects the change.
        expirePreview();
    }

    @Override
    public final boolean getIncludeRelated() {
        return includeRelated;
    }

    @Override
    public final void setIncludeRelated(final boolean includeRelated) {
        this.includeRelated = includeRelated;
        expirePreview();
    }

    @Override
    public final Entry.MetadataDisplayVolume getIncludeMetadataHeaderVolume() {
        return includeHeaderVolume;
    }

    @Override
    public final void setIncludeMetadataHeaderVolume(final Entry.MetadataDisplayVolume metadataVolume) {
        if (metadataVolume == null) {
            // Null means no header metadata at all, not the default volume.
            includeHeaderVolume = Entry.MetadataDisplayVolume.NONE;
        } else {
            includeHeaderVolume = metadataVolume;
        }
        expirePreview();
    }

    @Override
    public final String getEmailContentPreview() {
        // Cached until the message format changes (see onMessageFormatChange). Changing the
        // include flags or the header volume also clears it.
        if (previewContent == null) {
            previewContent = createPreviewContent();
        }
        return previewContent;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Format/Fidelity Methods Overriden from NewMailEntry
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final LockableValueHolder<EmailMessageFormat> getInitFormat() {
        // Starts from the user's preferred email-out format.
        return LockableValueHolder.getInstance(
            EmailMessageFormat.getPreferredForEmailOut(ctx),
            false,
            false);
    }

    @Override
    protected final LockableValueHolder<Boolean> getInitIncludeTractionLinks() {
        // Defaults to false when the user has set no preference.
        final boolean include = ctx
            .getPersonal()
            .getPreferences()
            .getProperties()
            .getBooleanProperty("emailarticles_includelinks_default", false);

        return LockableValueHolder.getInstance(include, false, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Entry Construction Methods Overriden from NewMailEntry
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void storeAttachments() {
        // Without logging, the record keeps no attachments, which matches setRecordAttachments
        // below.
        if (willLogUserSuppliedMessage()) {
            super.storeAttachments();
        }
    }

    @Override
    protected final String getTitleForRecord() {
        if (willLogUserSuppliedMessage()) {
            return super.getTitleForRecord();
        }

        // The stored record holds placeholder tokens instead of the real title and body.
        // getJustCreatedEntry supplies the real title and body when the entry is read back.
        return emailRecordTitleTokenRapidSelectorFormat();
    }

    @Override
    protected final String getContentForRecord() {
        if (willLogUserSuppliedMessage()) {
            return super.getContentForRecord();
        }

        return emailRecordBodyTokenRadidSelectorFormat();
    }

    @Override
    protected final void addCustomRelationships(final Writer writer)
        throws IOException
    {
        // Relate the new entry to every sent entry and every related entry included in the content.
        for (final TractionId entry : Sets
            .union(getEntriesToSend(), forwarded().getIncludedRelatedEntryIds()))
        {
            // Sets.union is a view that yields each ID once: sent entries first, then related
            // entries that are not also being sent. Calling forwarded() renders the content if
            // that has not happened yet, so the related set is complete before any relationship is
            // written.
            RsExpressionUtil.writeInternalRsBlock("this +:response:emails " + entry, writer);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Security Methods Overridden from NewMailEntry
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final void checkPermissions()
        throws AuthenticationException
    {
        // Repeats the checks made in createNewMailOutEntry, in the same order, at the time the
        // entry is written.
        getSecurityManager().checkEmailOutX();
        if (willLogUserSuppliedMessage()) {
            getSecurityManager().checkAuthorX(proj);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Writing Entry and Email
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected Stats.Counter getStatsCounter() {
        return Stats.email_sent;
    }

    @Override
    protected final EntryEventDispatcher getEntryEventDispatcher() {
        return EntryEventDispatcher.EMAIL;
    }

    @Override
    public final boolean setDefaultTitle(boolean forceUntitled) {
        // Returns true on every path.
        boolean hasTitle = StringUtils.isNotBlank(getTitle());

        // With no title and a single entry to send, use the title of that entry.
        if (!hasTitle && entries.size() == 1) {
            // A clean request with volume 't' and the html renderer is used here only to read the
            // single entry's title.
            final var jreq = (JournalRequest_)ctx.createCleanJournalRequest();
            jreq.setVolume('t');
            jreq.setRenderer("html");
            modifyTitle(entries.getFirst().getEntry(jreq).getTitleHtmlText());
            // If the rendered title is blank, hasTitle() returns false and the generic title below
            // is used instead.
            hasTitle = hasTitle();
        }

        if (!hasTitle) {
            // Reached whenever there is still no title. With two or more entries, every untitled
            // message gets this title.
            modifyTitle(i18n.core("mailhandler_mulitple_entries_message_title"));
        }

        return true;
    }

    @Override
    protected final void setupEmail(
        final Message message,
        final EntryForMessage entry)
    {
        // A format may call for HTML, text or both. Each branch sets its own body, so one message
        // can carry both parts.
        message.setSubject(entry.getRendering().getSubject());

        final var format = getMessageFormat();
        if (format.shouldUseHtml()) {
            // Set HTML Body
            setBodyHtml(message, entry);
        }

        if (format.shouldUseText()) {
            setBodyText(message, entry);
        }
    }

    @Override
    protected final String debugDescription() {
        return "email articles entry (" + StringUtil.join(entries, ',') + ")";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /// Used Internally Methods
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected final void onMessageFormatChange() {
        // Only the preview is cleared; forwarded content that has already been built stays as it
        // is.
        expirePreview();
    }

    @Override
    protected void setRecordAttachments(NewContentEntryRecord record) {
        if (willLogUserSuppliedMessage()) {
            super.setRecordAttachments(record);
        } else {
            // set empty attachments
            record.nextAttachmentNumber = 1;
            record.attachments = new ArrayList<>();
        }
    }

    private final void expirePreview() {
        if (previewContent != null) {
            previewContent = null;
        }
    }

    private final boolean canRead(final TractionId entryId) {
        return ctx.security().checkReadQ(entryId, PermissionsTestModerationMode.PERMISSION);
    }

    private final ForwardedContent forwarded() {
        if (forwarded == null) {
            forwarded = createForwardedContent();
        }
        return forwarded;
    }

    private final ForwardedContent createForwardedContent() {
        // Generate and set content
        final var include = ctx.getIncludeManager();

        // HTML content
        SdlEvaluator eval = ctx.getSdlFactory().createSdlEvaluator(
            ctx,
            SDL_TEMPLATE_SPEC_CONTENT_HTML);
        Scope scope = eval.getScope();

        // preview is false because this content goes into the sent message.
        modifyScopeForContentRendering(scope, true /*html*/, false /*preview*/);

        // The round-tripped URL is made ctx's current URL for each pass and restored in finally,
        // so an exception from eval does not leave ctx pointing at it.
        final var url = getUrlForRoundTrippedEntry(ctx, false);
        scope.setCurrentUrlGenerator(url.getUrlGenerator());

        // The HTML and text renderings share the same related set; rendering fills it in.
        final var related = new LinkedHashSet<TractionId>();
        final var omitRelated = getEntriesToExcludeFromRelatedContent();
        // The HTML template receives this set with omitRelated beside it and adds related entry
        // IDs while evaluating. The text pass below gets the same set, already filled by the HTML
        // pass.
        scope.setVariable("related", related);
        scope.setVariable("omitRelated", omitRelated);

        final String htmlContent;
        final IncludeManager.IncludedFiles htmlIncludedFiles;
        // Copied before setUrl, so the restore in finally still has the earlier URL.
        final TractionUrl oldUrl = ctx.getUrl().copy();

        ctx.setUrl(url);
        // Files collected in this document scope during eval, including the image types enabled
        // below, become htmlIncludedFiles. setBodyHtml attaches them to the message.
        try (final var docScope = include.createDocumentScope()) {
            include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);
            include.setDefaultIncludeMode(IncludeManager.ResourceType.JS, IncludeManager.Mode.INLINE);
            include.setDefaultIncludeMode(IncludeManager.ResourceType.IMAGE, IncludeManager.Mode.CONTENT_ID);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.CONTENT,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.FILE_ICON,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.LABEL_ICON,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.ACTION_ICON,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.LOGO,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.PROFILE_PICTURE,
                true);

            htmlContent = eval.eval();
            htmlIncludedFiles = docScope.getIncludedFiles();
        } finally {
            ctx.setUrl(oldUrl);
        }

        // Text content
        eval = ctx.getSdlFactory().createSdlEvaluator(ctx, SDL_TEMPLATE_SPEC_CONTENT_TEXT);
        scope = eval.getScope();

        // The text pass sets no include modes of its own and keeps only the files its scope
        // collects.
        modifyScopeForContentRendering(scope, false, false);
        scope.setVariable("related", related);
        scope.setVariable("omitRelated", omitRelated);
        scope.setCurrentUrlGenerator(url.getUrlGenerator());

        final String textContent;
        final IncludeManager.IncludedFiles textIncludedFiles;

        ctx.setUrl(url);
        try (final IncludeManager.DocumentScope docScope = include.createDocumentScope()) {
            textContent = eval.eval();
            textIncludedFiles = docScope.getIncludedFiles();
        } finally {
            ctx.setUrl(oldUrl);
        }

        // related is copied only after both passes, so the frozen set holds every ID that either
        // template added.
        return new ForwardedContent(
            ImmutableSet.copyOf(related),
            htmlContent,
            textContent,
            htmlIncludedFiles,
            textIncludedFiles);
    }

    /**
     * Sets up the SDL scope for rendering the entries being sent.
     */
    private final void modifyScopeForContentRendering(
        final Scope scope,
        final boolean html,
        final boolean preview)
    {
        // preview is true only when called from createPreviewContent.
        scope.putBooleanProperty("preview", preview);

        final JournalRequest jreq = createBaseJournalRequest();
        // html selects the emailarticles renderer; otherwise the text renderer is used.
        jreq.setRenderer(html ? "emailarticles" : "text");
        scope.setCurrentJournalRequest(jreq);

        final var entrySet = SimpleEntrySet.builder(jreq);
        // All entries to send go into one set, which the template sees as emailarticles.entries.
        entrySet.add(getEntriesToSend());

        scope.setVariable("emailarticles.entries", entrySet.build());

        // These flags are read at call time, so forwarded content reflects them as they stood when
        // it was first built.
        scope.putBooleanProperty("emailarticles_includelinks", getIncludeTractionLinks());
        scope.putBooleanProperty("emailarticles_includerelated", getIncludeRelated());
        scope.putBooleanProperty("emailarticles_includelabels", getIncludeLabels());
    }

    /**
     * Called for each rendering and for the preview, and builds a new request from a clean one
     * each time.
     */
    private final JournalRequest createBaseJournalRequest() {
        final JournalRequest jreq = ctx.createCleanJournalRequest();
        // The request is limited to the projects of the entries being sent.
        final Set<Project> projects = TractionId.getProjects(getEntriesToSend());

        // No chunking, so that all of the content is rendered
        QueryBuilder.modifyJournalRequestForNoChunking(jreq, -1, -1);

        jreq.setProjects(projects);
        // The volume follows includeRelated: 'c' when related content is included, 'n' otherwise.
        jreq.setVolume(includeRelated ? 'c' : 'n');
        jreq.setEntryFormat(customEntryFormat);

        jreq.setImageAlign(null);

        // Our width preference for images is 600px
        jreq.setMaximumImageDimensions(Dimensions.getInstanceInPixels(600, -1));

        // Links are read outside the app, so they must be fully qualified
        jreq.setFullyQualifyLinks(true);

        // Show links based on what we're told
        jreq.setShowLinks(getIncludeTractionLinks());

        return jreq;
    }

    /**
     * Always uses the HTML content template. The renderer chosen in modifyScopeForContentRendering
     * follows the message format, so a text-only format previews with the text renderer inside
     * this template.
     */
    private final String createPreviewContent() {
        final SdlEvaluator eval = ctx
            .getSdlFactory()
            .createSdlEvaluator(ctx, SDL_TEMPLATE_SPEC_CONTENT_HTML);
        final Scope scope = eval.getScope();
        modifyScopeForContentRendering(scope, getMessageFormat().shouldUseHtml(), true /*preview*/);

        // Passes true for the preview, unlike the URL used for the sent content.
        final TractionUrl url = getUrlForRoundTrippedEntry(ctx, true);

        final IncludeManager include = ctx.getIncludeManager();

        scope.setCurrentUrlGenerator(url.getUrlGenerator());

        final TractionUrl oldUrl = ctx.getUrl().copy();
        ctx.setUrl(url);

        // The preview is shown in the browser, so resources are included normally.
        try (final var docScope = include.createDocumentScope()) {
            include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.NORMAL);
            include.setDefaultIncludeMode(IncludeManager.ResourceType.JS, IncludeManager.Mode.NORMAL);
            include.setDefaultIncludeMode(IncludeManager.ResourceType.IMAGE, IncludeManager.Mode.NORMAL);

            // The value is returned from inside try, so finally restores ctx's URL after eval and
            // before the caller receives the HTML.
            return eval.eval();
        } finally {
            ctx.setUrl(oldUrl);
        }
    }

    private final void setBodyHtml(Message message, EntryForMessage entry) {
        final var include = ctx.getIncludeManager();

        final SdlEvaluator eval = ctx
            .getSdlFactory()
            .createSdlEvaluator(ctx, SDL_TEMPLATE_SPEC_CONTAINER_HTML);
        final Scope scope = eval.getScope();

        // The subject is turned into literal HTML text before it fills the title.
        scope.setVariable("titleHtml", HtmlUtil.getLiteralText(entry.getRendering().getSubject()));
        scope.setVariable("bodyHtml", entry.getRendering().getHtmlBody());
        // The first forwarded() call here may render the forwarded content; later calls reuse it.
        // Its collected files are attached before the container is rendered.
        scope.setVariable("forwardedContentHtml", forwarded().getHtmlContent());

        // add files from prepared forward html
        message.addAttachments(forwarded().getHtmlIncludedFiles());

        try (final IncludeManager.DocumentScope docScope = include.createDocumentScope()) {
            // CSS and JS are inlined; images are attached and referenced by content ID.
            include.setDefaultIncludeMode(IncludeManager.ResourceType.CSS, IncludeManager.Mode.INLINE);
            include.setDefaultIncludeMode(IncludeManager.ResourceType.JS, IncludeManager.Mode.INLINE);
            include.setDefaultIncludeMode(IncludeManager.ResourceType.IMAGE, IncludeManager.Mode.CONTENT_ID);

            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.CONTENT,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.FILE_ICON,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.LABEL_ICON,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.ACTION_ICON,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.LOGO,
                true);
            include.setAutomaticallyIncludeInResponseWhenIncludingInBody(
                Icon.ImageResourceType.PROFILE_PICTURE,
                true);

            // Files from the user's own message rendering are attached here, and the container's
            // files after eval. The message therefore carries files from three sources: the
            // forwarded content, the user's message and the container.
            message.addAttachments(entry.getRendering().getIncludedFiles());

            final String bodyHtml = eval.eval();
            message.setBodyHtml(bodyHtml);
            message.addAttachments(docScope.getIncludedFiles());
        }
    }

    private final void setBodyText(Message message, EntryForMessage entry) {
        final var include = ctx.getIncludeManager();

        final SdlEvaluator eval = ctx
            .getSdlFactory()
            .createSdlEvaluator(ctx, SDL_TEMPLATE_SPEC_CONTAINER_TEXT);
        final Scope scope = eval.getScope();

        // Same order as setBodyHtml, but with no include-mode setup: forwarded files are attached
        // first, then whatever the container's scope collects.
        scope.setVariable("bodyText", entry.getRendering().getTextBody());
        scope.setVariable("forwardedContentText", forwarded().getTextContent());

        // add files from prepared forward text
        message.addAttachments(forwarded().getTextIncludedFiles());

        try (final IncludeManager.DocumentScope docScope = include.createDocumentScope()) {
            final String bodyText = eval.eval();
            message.setBodyText(bodyText);
            message.addAttachments(docScope.getIncludedFiles());
        }
    }

    @Override
    protected final Entry getJustCreatedEntry()
        throws EntryOutOfRangeException
    {
        // Both branches load the new record by its fqid using the same journal request.
        final var jreq = getJournalRequestForRoundTrippedEntry();
        if (willLogUserSuppliedMessage()) {
            return Engine.meta.getEntryInfo(result.getNewRecordId().getFqid()).getEntry(jreq);
        } else {
            // Without logging, the record holds only tokens. The entry is therefore rebuilt with
            // this object's title, content, rich-text flag, attachments and page-name states.
            return Engine.meta
                .getEntryInfo(result.getNewRecordId().getFqid())
                .getEntryWithAlternativeContent(
                    jreq,
                    getTitle(),
                    getContent(),
                    isRichText(),
                    getAttachments(),
                    getPageNameStates());
        }
    }
}
