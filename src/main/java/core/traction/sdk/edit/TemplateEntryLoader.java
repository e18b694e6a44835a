/*
 * Builds a new entry pre-filled from an existing entry that serves as a template. Each public
 * method chooses a NewEntryCreator for the kind of entry wanted (normal entry, comment, mail
 * reply, mail-out or named page) and hands it, with either a RequestedTemplate or an already
 * loaded entry, to a private newEntryFromTemplate overload. The RequestedTemplate path checks read
 * access when options ask for it, creates the empty entry and resolves which version of the
 * template to read. Both paths end in the last overload, which loads the template and copies
 * attachments, title, body, custom type, properties, relationships and labels as TemplateOptions
 * allow. Label text and lists are gathered by small Consumer builders fed from filtered label
 * iterators.
 */
package core.traction.sdk.edit;

import com.google.common.base.Functions;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.FilteringLabelIterator;
import com.bralatix.sdk.iter.HasLabelNameFilter;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameProjectFilter;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.function.PredicatesUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.sdk.AbstractEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import tsi.config.ParserConfiguration;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

/**
 * Utilities for generating Entry templates including text and metadata, relationships, etc., as derived from an
 * existing entry.
 */
public final class TemplateEntryLoader {

    /**
     * All members are static, so the private constructor only blocks instantiation.
     */
    private TemplateEntryLoader() {
        // utility class.
    }

    private static final String TRANSFORMER_NAME_TEMPLATE_CONTENT_ADJUST = "template_content_adjust";

    /**
     * Factory that creates the empty target entry in a given project; a dedicated interface is
     * used because java.util.function.Function cannot declare the checked AuthenticationException.
     */
    @FunctionalInterface
    private static interface NewEntryCreator<N extends NewEntry_> {
        public N apply(Project_ proj) throws AuthenticationException;
    }

    /**
     * Joins labels into one string of rapid-selector tokens, each wrapped as "[[...]]"; for
     * example, a label of the context project whose format is "x" adds "[[+x]]".
     */
    private static final class LabelNamesRapidSelectorStringBuilder implements Consumer<LabelName> {
        /**
         * Project the labels are rendered against; it decides which tokens get the "+" prefix in
         * getRapidSelectorFormat.
         */
        private final Project contextProj;
        private final StringBuilder buff = new StringBuilder();

        private LabelNamesRapidSelectorStringBuilder(Project contextProj) {
            this.contextProj = contextProj;
        }

        @Override
        public final void accept(LabelName ln) {
            buff.append("[[");
            buff.append(getRapidSelectorFormat(contextProj, ln));
            buff.append("]]");
        }

        /**
         * Returns the joined tokens, or an empty string when no label was accepted, which
         * getContent treats as "no labels".
         */
        @Override
        public final String toString() {
            return buff.toString();
        }

    }

    /**
     * Collects the same rapid-selector tokens as separate list entries, without brackets, for the
     * new entry's label list.
     */
    private static final class LabelNameListBuilder implements Consumer<LabelName> {
        private final Project contextProj;
        private final List<String> list = new ArrayList<String>();

        private LabelNameListBuilder(Project contextProj) {
            this.contextProj = contextProj;
        }

        @Override
        public final void accept(LabelName ln) {
            list.add(getRapidSelectorFormat(contextProj, ln));
        }

        public final List<String> getRapidSelectorLabelNames() {
            return list;
        }
    }

    /**
     * Collects label TractionIds; labels whose id is null are skipped, so the list can be shorter
     * than the number of labels seen.
     */
    private static final class LabelNameTractionIdListBuilder implements Consumer<LabelName> {
        private final List<TractionId> list = new ArrayList<TractionId>();

        @Override
        public final void accept(LabelName ln) {
            TractionId id = ln.getTractionId();
            if (id != null) {
                list.add(id);
            }
        }

        public final List<TractionId> getTractionIds() {
            return list;
        }
    }

    /**
     * Creates a normal entry from a requested template, with version resolution and the optional
     * read check.
     */
    public static final NewEntry newEntryFromTemplate(Context_ ctx, Project_ project, RequestedTemplate template,
            TemplateOptions options) throws AuthenticationException, JournalException {
        return newEntryFromTemplate(ctx, project, template, options, normalEntryProvider(ctx));
    }

    /**
     * Generates an entry with content and metadata derived from an existing entry.
     * 
     * @param project
     *            the target project for the new entry
     * @param templateEntry
     *            the complete entry to use as the template
     * @param contentFormat
     *            the desired format for the new entry text content, either html or text
     * @param options
     *            the options used to constrain the copied content (e.g. attachments, metadata)
     * @return the newly generated entry
     * @throws AuthenticationException
     *             if the user does not have permission to create entries in the given project
     * @see #newEntryFromTemplate(Context_, Project_, RequestedTemplate, TemplateOptions)
     */
    public static final NewEntry newEntryFromTemplate(Project_ project,
            AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> templateEntry, NewContentEntry.ContentFormat contentFormat,
            TemplateOptions options) throws AuthenticationException {
        // Variant for an already loaded entry: it performs no read check and no version lookup,
        // and it creates the new entry with the template entry's own context.
        return newEntryFromTemplate(project, templateEntry, contentFormat, options,
                normalEntryProvider(templateEntry.ctx()));
    }

    /**
     * Creates a comment on commentTarget, filled from the template.
     */
    public static final NewEntry newCommentFromEntry(Context_ ctx, Project_ project, RequestedTemplate template,
            TemplateOptions options, TractionId_ commentTarget) throws AuthenticationException, JournalException {
        return newEntryFromTemplate(ctx, project, template, options, commentProvider(ctx, commentTarget));
    }

    /**
     * Creates a mail reply to replyTargets; the result is typed as MailReply because the creator
     * yields MailReply_.
     */
    public static final MailReply newMailReplyFromTemplate(Context_ ctx, Project_ project, RequestedTemplate template,
            TemplateOptions options, Collection<? extends TractionId> replyTargets) throws AuthenticationException,
            JournalException {
        return newEntryFromTemplate(ctx, project, template, options, mailReplyProvider(ctx, replyTargets));
    }

    /**
     * Creates a mail-out entry; targets, logMessage and omitEntryIdsFromRelated go unchanged to
     * NewMailOutEntry_.createNewMailOutEntry.
     */
    public static final NewMailOutEntry newMailOutEntryFromTemplate(Context_ ctx, Project_ project,
            RequestedTemplate template, TemplateOptions options, Set<? extends TractionId> targets, boolean logMessage,
            Set<? extends TractionId> omitEntryIdsFromRelated) throws AuthenticationException, JournalException {
        return newEntryFromTemplate(ctx, project, template, options,
                mailOutProvider(ctx, targets, logMessage, omitEntryIdsFromRelated));
    }

    /**
     * Creates a new named page called pageName, filled from the template.
     */
    public static final NewEntry newNewNamedPageFromEntry(Context_ ctx, Project_ project, RequestedTemplate template,
            TemplateOptions options, PageName pageName) throws AuthenticationException, JournalException {
        return newEntryFromTemplate(ctx, project, template, options, namedPageProvider(ctx, pageName));
    }

    /**
     * Each provider only captures its arguments in a lambda; no entry is made until
     * newEntryFromTemplate calls apply, which in the RequestedTemplate path happens after the read
     * check.
     */
    private static final NewEntryCreator<NewEntry_> normalEntryProvider(Context_ ctx) {
        return (inProj) -> NewEntry_.createNewNormalEntry(ctx, inProj, null);
    }

    private static final NewEntryCreator<NewEntry_> commentProvider(Context_ ctx, TractionId_ commentTarget) {
        return (inProj) -> NewEntry_.createNewCommentEntry(ctx, inProj, commentTarget, null);
    }

    private static final NewEntryCreator<MailReply_> mailReplyProvider(Context_ ctx,
            final Collection<? extends TractionId> replyTargets) {
        return (inProj) -> MailReply_.createNormalMailReply(ctx, inProj, replyTargets, null);
    }

    private static final NewEntryCreator<NewMailOutEntry_> mailOutProvider(Context_ ctx,
            final Set<? extends TractionId> targets, boolean logMessage,
            Set<? extends TractionId> omitEntryIdsFromRelated) {
        return (inProj) -> NewMailOutEntry_.createNewMailOutEntry(ctx, targets, inProj, logMessage,
                omitEntryIdsFromRelated, null);
    }

    private static final NewEntryCreator<NewEntry_> namedPageProvider(Context_ ctx, PageName pageName) {
        return (inProj) -> NewEntry_.createNewNamedPage(ctx, inProj, pageName);
    }

    /**
     * Chooses the version to copy. With exactEntry the given id's own FQID is loaded. Otherwise it
     * works from the original entry: if the user sees no version, or the latest visible version is
     * the latest one, it loads through the original FQID; only when a newer version is hidden does
     * it load the latest visible one. For example, latest 120 and latest visible 118 load version
     * 118.
     */
    private static final EntryInfo<?, ?, ?, ?, ?, ?, ?> getTargetEntryInfo(Context_ ctx, TractionId id,
            boolean exactEntry) throws EntryOutOfRangeException {
        TractionId originalId = id.getOriginal();
        if (exactEntry) {
            Debug.edit.println("Template from exact version ", id, " of entry ", originalId);
            return Engine.meta.getEntryInfo(id.getFqid(), false);
        }

        long originalFQID = originalId.getFqid();
        long latestFQID = Engine.meta.getLatest(originalFQID);
        long latestVisibleFQID = Engine.meta.getLatestVisible(originalFQID, ctx.getSecurityManager());
        Debug.edit.println("Lastest visible FQID for the entry being used as a template is ", latestVisibleFQID);

        // -1 means no version is visible to this security manager, so it falls back to loading
        // through the original FQID.
        if (latestVisibleFQID == -1) {
            Debug.edit.println("Using template from latest version of entry ", originalId,
                    " (there are no non-hidden versions).");
            return Engine.meta.getEntryInfo(originalFQID, true);
        }

        if (latestVisibleFQID == latestFQID) {
            Debug.edit.println("Using template from latest version of entry ", originalId);
            return Engine.meta.getEntryInfo(originalFQID, true);
        }

        Debug.edit.println("Using template from latest VISIBLE version of entry ", originalId,
                " indicating that this user cannot see the latest version ", Engine.atoms.getEntryId(latestFQID));
        // Reached only when the newest version exists but this user cannot see it.
        return Engine.meta.getEntryInfo(latestVisibleFQID);
    }

    /**
     * Supplies the label prefix for each body item; when labels are not loaded it returns a
     * constant empty string, so getContent appends nothing.
     */
    private static final Function<? super Item, String> getLabelRsProvider(TemplateOptions options,
            TractionSecurityManager security) {
        if (!options.loadLabels) {
            return Functions.constant("");
        }
        return (item) -> getLabelStringForItem(item, security, options);
    }

    /**
     * Path for an already loaded entry: create the target, record the template id, then fill it
     * from that exact entry's EntryInfo.
     */
    @SuppressWarnings("Duplicates")
    private static final <N extends NewEntry_> N newEntryFromTemplate(Project_ inProj,
            AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry, NewContentEntry.ContentFormat contentFormat,
            TemplateOptions templateOptions, NewEntryCreator<N> entryProvider) throws AuthenticationException {
        N newEntry;
        try {
            // The creator may throw a RuntimeException wrapping the real AuthenticationException;
            // only a direct cause of that type is rethrown as checked, and anything else
            // propagates unchanged.
            newEntry = entryProvider.apply(inProj);
        } catch (RuntimeException e) {
            // an AuthenticationException may arrive wrapped in a runtime exception; unwrap it
            Throwable cause = e.getCause();

            if (cause != null && cause instanceof AuthenticationException) {
                throw (AuthenticationException) cause;
            }

            // if not caused by an AE, just re-throw it as something unexpected
            throw e;
        }
        // Records the template's own id before copying, so the link exists even if filling fails
        // later.
        newEntry.setUsedTemplateId(entry.getTractionId());
        return newEntryFromTemplate(newEntry, entry.getEntryInfo(), contentFormat, templateOptions);
    }

    @SuppressWarnings("Duplicates")
    private static final <N extends NewEntry_> N newEntryFromTemplate(Context_ ctx, Project_ inProj,
            RequestedTemplate template, TemplateOptions templateOptions, NewEntryCreator<N> entryProvider)
            throws AuthenticationException, JournalException {

        // The id may name any version; getTargetEntryInfo decides which version is read.
        TractionId templateId = template.getId();
        boolean exactEntry = template.useExactVersion();

        TractionSecurityManager security = ctx.getSecurityManager();
        // The read check runs before the entry is created, so a denied template throws before any
        // new entry exists.
        if (templateOptions.enforceSecurity) {
            security.checkReadInModeX(templateId);

        }

        N newEntry;
        try {
            newEntry = entryProvider.apply(inProj);
        } catch (RuntimeException e) {
            // an AuthenticationException may arrive wrapped in a runtime exception; unwrap it
            Throwable cause = e.getCause();

            if (cause != null && cause instanceof AuthenticationException) {
                throw (AuthenticationException) cause;
            }

            // if not caused by an AE, just re-throw it as something unexpected
            throw e;
        }

        // record which template the new entry was created from
        newEntry.setUsedTemplateId(templateId);

        // Version resolution runs after creation; a failure here leaves the created entry unused
        // and propagates.
        EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = getTargetEntryInfo(ctx, templateId, exactEntry);

        // The content format requested with the template drives the journal request, but the final
        // format is set from the renderer in the last overload.
        return newEntryFromTemplate(newEntry, entryInfo, template.getContentFormat(), templateOptions);

    }

    /**
     * Shared filling step: loads the template entry and copies its parts into newEntry according
     * to templateOptions.
     */
    @SuppressWarnings("Duplicates")
    private static final <N extends NewEntry_> N newEntryFromTemplate(N newEntry,
            EntryInfo<?, ?, ?, ?, ?, ?, ?> templateEntryInfo, NewContentEntry.ContentFormat contentFormat,
            TemplateOptions templateOptions) {

        // recategorizing messages (types 2 and 3) cannot be used as templates
        switch (templateEntryInfo.getType()) {
        case 2:
        case 3:
            // The message carries the template's EntryInfo text as its only argument; nothing on
            // newEntry has been changed yet when it is thrown.
            throw new IneligibleTargetMessageException(i18n.core("editentry_cannot_use_recat_as_template_message",
                    new String[]{templateEntryInfo.toString()}));
        }

        Context_ ctx = newEntry.ctx();
        // The request reflects both the wanted format and the template's text-only flag; its
        // renderer later decides between rich text and plain text.
        JournalRequest_ jreq = EditEntryLoader.getJournalRequestForEdit(ctx, contentFormat,
                templateEntryInfo.isTextOnly());
        // Loads the template entry through the edit request, so its items are rendered for
        // editing.
        AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> templateEntry = templateEntryInfo.getEntry(jreq);

        // create an exact copy of the attachments from the template entry
        if (templateOptions.loadAttachments) {
            // Attachments that fail to copy are dropped, so the new entry can end up with fewer
            // attachments than the template.
            newEntry.setNewAttachments(getCopiedAttachments(templateEntry));
        }

        // the first item supplies the title; the remaining items supply the content
        ItemIterator items = templateEntry.getItems();
        // Stays null when the template has no items; label copying below is then skipped.
        Item titleItem = null;
        if (items.hasNext()) {
            titleItem = items.next();
            // With ignoreTitle the first item is still consumed, so it never appears in the body.
            if (!templateOptions.ignoreTitle) {
                newEntry.setTitle(titleItem.getContent());
            }
        } else {
            Debug.logWarning("The entry " + templateEntry.getTractionId() + " being used as a template does "
                    + "not appear to have any items.");
        }

        // Rich text is used only when the renderer is "htmledit"; any other renderer gives plain
        // text.
        final boolean usingRichText = "htmledit".equals(jreq.getRenderer());

        TractionSecurityManager security = ctx.getSecurityManager();

        // The iterator is already past the title, so the body is built from the remaining items
        // only.
        newEntry.setContent(getContent(items, usingRichText, getLabelRsProvider(templateOptions, security)));
        // The format follows the renderer actually used and can therefore differ from the
        // requested contentFormat.
        newEntry.setContentFormat(usingRichText ? NewContentEntry.ContentFormat.HTML
                : NewContentEntry.ContentFormat.TEXT);

        newEntry.setCustomEntryType(templateEntryInfo.getCustomEntryType());

        newEntry.getProperties().putProperties(templateEntry.getProperties(), Collections.singleton("edit_desc"));

        // wrapping is set based on the text-only flag of the source entry
        newEntry.setAutomaticLineWrappingActive(!usingRichText && templateEntry.isTextOnly());

        // The header volume is reset to the default rather than copied from the template.
        newEntry.setHeaderVolume(Entry.MetadataDisplayVolume.DEFAULT);

        // copy the relationships from the template entry, depending on the options parameter
        if (!newEntry.isTemplate() && templateOptions.loadRelationships) {
            // Skipped when the new entry is itself a template; otherwise the relationships come
            // from the template's EntryInfo.
            newEntry.setRelationships(getRelationships(ctx, templateEntry));
        }

        if (templateOptions.loadLabels && titleItem != null) {
            // Labels on the title item become the entry's labels; the security filter applies only
            // when enforceSecurity is set.
            newEntry.setLabels(getTitleItemLabels(titleItem, security, templateOptions));
        }

        if (templateOptions.loadEntryLabels && titleItem != null) {
            // The title item's system labels are copied as ids, filtered by security only when
            // enforceSecurity is set.
            newEntry.setEntryLabels(getEntryLabelIds(titleItem, security, templateOptions));
        }

        return newEntry;
    }

    /**
     * Concatenates the remaining items. Each item is trimmed; in rich text it is wrapped in the
     * block tag ParserConfiguration picks for it, with its label tokens ahead of the text; each
     * item is followed by a blank line. Two plain-text items " a " and "b" give
     * "a\r\n\r\nb\r\n\r\n"; no items give "".
     */
    private static final String getContent(ItemIterator items, boolean usingRichText,
            Function<? super Item, String> labelRsProvider) {

        StringBuilder content = new StringBuilder();

        while (items.hasNext()) {
            Item curitem = items.next();
            String itemRendering = curitem.getContent().trim();

            // The block tag depends on the item's own trimmed rendering, so items can be wrapped
            // differently; plain text uses NONE.
            ParserConfiguration.BlockTagType encloseInBlockTag = usingRichText ? ParserConfiguration.getInstance()
                    .getEncloseInBlockTag(itemRendering) : ParserConfiguration.BlockTagType.NONE;

            // Label tokens are inlined only in rich text; plain-text bodies never carry them.
            String itemLabelsRs = usingRichText ? labelRsProvider.apply(curitem) : "";

            // if we're using rich text, start a div or blank paragraph if we need
            // one.
            if (usingRichText)
                encloseInBlockTag.appendStartTag(content);

            if (!itemLabelsRs.isEmpty()) {
                content.append(itemLabelsRs);
            }

            content.append(itemRendering);

            if (usingRichText)
                encloseInBlockTag.appendEndTag(content);

            // The separator follows every item, the last one included.
            content.append("\r\n\r\n");
        }

        return content.toString();
    }

    /**
     * Copies each attachment to a temp file; failed copies come back as null and are filtered out,
     * keeping the original order of the rest.
     */
    private static final List<TempFile> getCopiedAttachments(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry)
            throws TractionRuntimeException {
        return entry.getAttachments().stream().map(TemplateEntryLoader::getCopiedAttachment).filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static final TempFile getCopiedAttachment(Attachment attachment) {

        TempFile temp;
        // The input stream is closed when the try block ends, right after createNewTempFile
        // returns.
        try (InputStream input = attachment.getInputStream()) {
            temp = Engine.files.createNewTempFile(getCopiedAttachmentTempFileParameters(attachment, input));
        } catch (IOException | RuntimeException e) {
            return null;
        }

        // also ignore if the temp file had an error
        if (temp.hadError())
            return null;

        return temp;
    }

    /**
     * Builds the temp file parameters from the attachment's stream and file data, the attachment
     * context's user cast to User_, and a name formed from "copied-" plus the attachment id.
     */
    private static final FileFactory.TempFileParameters getCopiedAttachmentTempFileParameters(Attachment attachment,
            InputStream input) {
        FileData metadata = attachment.getFileData();
        return new FileFactory.SimpleTempFileParameters(input, metadata, false,
                (User_) attachment.getContext().getUser(), "copied-" + attachment.getTractionId().toAsciiString(),
                null);

    }

    private static final List<NewRelationship> getRelationships(Context context,
            AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {

        List<NewRelationship> relationships = new ArrayList<NewRelationship>();
        // Relationships are written into the list passed in, and only that list is returned.
        entry.getEntryInfo().loadRelationshipsForEdit((Context_) context, relationships, new ArrayList<>());
        return relationships;
    }

    /**
     * Returns the item's normal labels, filtered when needed. localOnly keeps labels of the item's
     * own project, and a non-null security keeps labels checkReclassifyQ accepts; both filters are
     * ANDed.
     */
    private static final LabelIterator getLabels(Item item, boolean localOnly, TractionSecurityManager security) {
        LabelIterator labels = item.getLabels().getNormal();

        List<Predicate<LabelName>> filters = new ArrayList<>();

        if (localOnly) {
            filters.add(LabelNameProjectFilter.onlyThis(item.getTractionId().getProject()));
        }

        if (security != null) {
            filters.add(security::checkReclassifyQ);
        }

        // With no filters the raw iterator is returned instead of a wrapping one.
        if (filters.isEmpty()) {
            return labels;
        }

        return new FilteringLabelIterator(labels, HasLabelNameFilter.createInstanceForLabels(PredicatesUtil.and(filters)));
    }

    private static final void foreachUseableItemLabel(Item item, TractionSecurityManager security, boolean localOnly,
            Consumer<? super LabelName> callback) {
        // Each label that passes the filters is reduced to its LabelName and handed to the
        // callback in iteration order.
        getLabels(item, localOnly, security).stream().map(Label::getLabelName).forEach(callback);
    }

    /**
     * Same as getLabels but for system labels, filtered only by security and never by project.
     */
    private static final LabelIterator getSystemLabels(Item item, TractionSecurityManager security) {
        LabelIterator labels = item.getLabels().getSystem();
        if (security != null) {
            Predicate<Label> filter = HasLabelNameFilter.createInstanceForLabels(security::checkReclassifyQ);
            return new FilteringLabelIterator(labels, filter);
        }
        return labels;
    }

    private static final void foreachUseableSystemItemLabel(Item item, TractionSecurityManager security,
            Consumer<? super LabelName> callback) {
        LabelIterator labels = getSystemLabels(item, security);
        while (labels.hasNext()) {
            callback.accept(labels.next().getLabelName());
        }
    }

    /**
     * Label tokens inlined into a body item; unlike the title-item lists, this always applies the
     * security filter, whatever enforceSecurity says.
     */
    private static final String getLabelStringForItem(Item item, TractionSecurityManager security,
            TemplateOptions options) {
        LabelNamesRapidSelectorStringBuilder builder = new LabelNamesRapidSelectorStringBuilder(item.getTractionId()
                .getProject());
        foreachUseableItemLabel(item, security, options.localLabelsOnly, builder);
        return builder.toString();
    }

    /**
     * Title-item labels as a list of rapid-selector strings; passing null security turns off the
     * reclassify filter.
     */
    private static final List<String> getTitleItemLabels(Item item, TractionSecurityManager security,
            TemplateOptions options) {
        LabelNameListBuilder builder = new LabelNameListBuilder(item.getTractionId().getProject());
        foreachUseableItemLabel(item, options.enforceSecurity ? security : null, options.localLabelsOnly, builder);
        return builder.getRapidSelectorLabelNames();
    }

    /**
     * Ids of the title item's system labels; passing null security turns off the reclassify
     * filter.
     */
    private static final List<TractionId> getEntryLabelIds(Item item, TractionSecurityManager security,
            TemplateOptions options) {
        LabelNameTractionIdListBuilder builder = new LabelNameTractionIdListBuilder();
        foreachUseableSystemItemLabel(item, options.enforceSecurity ? security : null, builder);
        return builder.getTractionIds();
    }

    /**
     * Rapid-selector text for a label relative to contextProj; a label of that same project is
     * prefixed with "+", so format "x" becomes "+x", while labels of other projects keep their
     * text.
     */
    private static final String getRapidSelectorFormat(Project contextProj, LabelName ln) {
        String rsFormat = ln.getRapidSelectorFormat(contextProj);
        // labels of the context project are prefixed to mark them as local
        if (ln.getProject().equals(contextProj)) {
            return "+" + rsFormat;
        }
        return rsFormat;
    }
}
