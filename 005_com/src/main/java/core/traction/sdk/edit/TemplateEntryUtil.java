/*
 * Builds new entries, whether ordinary entries, comments, mail replies or named pages, from an
 * existing entry used as a template. Each public method pairs a provider function that creates the
 * empty target entry with one shared generic builder. The builder checks read access, picks which
 * version of the template to read, and renders its items with an edit renderer. It then copies the
 * title, body content, properties and custom type, and adds attachments, relationships and labels
 * as the TemplateOptions flags ask. Small Consumer builders collect label names from filtered
 * label iterators, either as rapid selector strings or as TractionIds.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.RequestedTemplate;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.iter.CanReclassifyLabelNameFilter;
import com.bralatix.sdk.iter.FilteringLabelIterator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.LabelNameLabelFilter;
import com.bralatix.sdk.iter.LabelNameProjectFilter;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.function.FunctionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.sdk.AbstractEntry;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import tsi.config.ParserConfiguration;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public final class TemplateEntryUtil {

    private TemplateEntryUtil() {
        // no instances
    }
    
    /**
     * Collects labels into one string of "[[...]]" rapid selector tokens; the result is placed
     * inline ahead of an item's content.
     */
    private static final class LabelNamesRapidSelectorStringBuilder implements Consumer<LabelName>  {
                
        private final Project contextProj;
        private final StringBuilder buff;
        
        private LabelNamesRapidSelectorStringBuilder(final Project contextProj) {
            this.buff = new StringBuilder();
            this.contextProj = contextProj;
        }

        @Override
        public final void accept(final LabelName labelName) {
            // Example: labels with formats "tasks" (from the context project) and "notes" (from
            // another project) build "[[+tasks]][[notes]]".
            buff.append("[[");
            buff.append(getRapidSelectorFormat(contextProj, labelName));
            buff.append("]]");
        }
        
        @Override
        public final String toString() {
            return buff.toString();
        }
    }
    
    /**
     * Collects the same rapid selector strings as a list; it is used for the title item's labels
     * on the new entry.
     */
    private static final class LabelNameListBuilder implements Consumer<LabelName> {
        
        private final Project contextProj;
        private final List<String> list;
        
        private LabelNameListBuilder(final Project contextProj) {
            this.list = new ArrayList<String>();
            this.contextProj = contextProj;
        }

        @Override
        public final void accept(final LabelName labelName) {
            list.add(getRapidSelectorFormat(contextProj, labelName));
        }
        
        public final List<String> getRapidSelectorLabelNames() {
            return list;
        }
    }
    
    /**
     * Collects the TractionIds of system labels for the new entry's entry labels.
     */
    private static final class LabelNameTractionIdListBuilder implements Consumer<LabelName> {
        
        private final List<TractionId> list;
        
        private LabelNameTractionIdListBuilder() {
            this.list = new ArrayList<TractionId>();
        }

        @Override
        public final void accept(final LabelName labelName) {
            TractionId id = labelName.getTractionId();
            // A label with no TractionId is dropped, so the list can hold fewer ids than labels
            // seen.
            if (id != null) {
                list.add(id);
            }
        }
        
        public final List<TractionId> getTractionIds() {
            return list;
        }
    }
    
    /**
     * This call will generate a NewEntry from a template.
     * 
     * @param context Current TRACTION context object.
     * @param project Project we are generating the entry in.
     * @param template A RequestedTemplate used to generate the desired entry - contains the id of the template.
     * @param options Options for loading content.
     * @return NewEntry object.
     */
    public static final NewEntry newEntryFromTemplate(
            final Context context, final Project project, final RequestedTemplate template, 
            final TemplateOptions options) throws AuthenticationException, EntryOutOfRangeException {
        // Uses a provider that creates an ordinary new entry in the given project.
        return newEntryFromTemplate(context, project, template, options, normalEntryProvider(context));
    }
    
    /**
     * This call will generate a new comment from a template.
     * 
     * @param context Current TRACTION context object.
     * @param project Project we are generating the entry in.
     * @param template A RequestedTemplate used to generate the desired entry - contains the id of the template.
     * @param options Options for loading content.
     * @param commentTarget Target of the new comment.
     * @return Fully constructed NewEntry_ object.
     */
    public static final NewEntry newCommentFromEntry(final Context context, final Project project, 
            final RequestedTemplate template, final TemplateOptions options, final TractionId commentTarget) 
            throws AuthenticationException, EntryOutOfRangeException {
        return newEntryFromTemplate(context, project, template, options, commentProvider(context, commentTarget));
    }
    
    /**
     * This call will generate a new mail reply from a template.
     * 
     * @param context Current TRACTION context object.
     * @param project Project we are generating the entry in.
     * @param template A RequestedTemplate used to generate the desired entry - contains the id of the template.
     * @param options Options for loading content.
     * @param replyTargets Targets of the new mail reply.
     * @return Fully constructed MailReply object.
     */
    public static final MailReply newMailReplyFromTemplate(final Context context, final Project project, 
            final RequestedTemplate template, final TemplateOptions options, final TractionId[] replyTargets) 
            throws AuthenticationException, EntryOutOfRangeException {
        return newEntryFromTemplate(context, project, template, options, mailReplyProvider(context, replyTargets));
    }
    
    /**
     * Works like the other builders, but the target is a new named page with the given page name,
     * created through namedPageProvider.
     */
    public static final NewEntry newNewNamedPageFromEntry(final Context context, final Project project, 
            final RequestedTemplate template, final TemplateOptions options, final PageName pageName) 
            throws AuthenticationException, EntryOutOfRangeException {
        return newEntryFromTemplate(context, project, template, options, namedPageProvider(context, pageName));
    }
    
    /**
     * Each provider delays creating the empty entry until newEntryFromTemplate calls apply with
     * the project, which happens after the read check on the template.
     */
    private static final Function<Project, NewEntry_> normalEntryProvider(final Context context) {
        return new Function<Project, NewEntry_>() {
            @Override
            public final NewEntry_ apply(final Project inProj) {
                return NewEntry_.createNewNormalEntry(context, inProj);
            }
        };
    }
    
    private static final Function<Project, NewEntry_> commentProvider(final Context context, 
            final TractionId commentTarget) {
        return new Function<Project, NewEntry_>() {
            @Override
            public final NewEntry_ apply(final Project inProj) {
                // Function.apply cannot throw a checked exception, so EntryOutOfRangeException is
                // wrapped here and unwrapped again in newEntryFromTemplate.
                try {
                    return NewEntry_.createNewCommentEntry(commentTarget, context, inProj);
                }
                catch (EntryOutOfRangeException e) {
                    throw new TractionRuntimeException(e);
                }
            }
        };
    }
    
    private static final Function<Project, MailReply_> mailReplyProvider(final Context context, 
            final TractionId[] replyTargets) {
        return new Function<Project, MailReply_>() {
            @Override
            public final MailReply_ apply(final Project inProj) {
                try {
                    return MailReply_.createNormalMailReply(context, inProj, replyTargets);
                }
                catch (AuthenticationException | EntryOutOfRangeException | MailConfigurationException e) {
                    // Only AuthenticationException and EntryOutOfRangeException are unwrapped
                    // later; a MailConfigurationException reaches the caller still wrapped in
                    // TractionRuntimeException.
                    throw new TractionRuntimeException(e);
                }
            }
        };
    }
    
    private static final Function<Project, NewEntry_> namedPageProvider(final Context context, 
            final PageName pageName) {
        return new Function<Project, NewEntry_>() {
            @Override
            public final NewEntry_ apply(final Project inProj) {
                return NewEntry_.createNewNamedPage(context, inProj, pageName);
            }
        };
    }
    
    /**
     * Get the entry info for the target entry.  
     * 
     * @param context The current TRACTION context object.
     * @param id  The TractionId of the entry.
     * @param exactEntry If true we are copying an exact entry version - otherwise use the current version if this 
     *        user can see it, and if not use the latest version they do get to see.
     * @return Appropriate entry info to read from
     */
    private static final EntryInfo<?,?,?,?,?,?,?> getTargetEntryInfo(final Context context, final TractionId id, 
            final boolean exactEntry) throws EntryOutOfRangeException {
        
        // Versions are looked up through the original entry's id, whichever version the given id
        // names.
        TractionId originalId = id.getOriginal();
        
        if(exactEntry){
            Debug.edit.println("Template from exact version ", id, " of entry ", originalId);
            
            // Return the exact version.
            return Engine.meta.getEntryInfo(id.getFqid(), false);
            
        }
        else {
            final long originalFqid = originalId.getFqid();
            final long latestFqid = Engine.meta.getLatest(originalFqid);
            // The result is compared with -1 below, the case the log describes as an entry with no
            // non-hidden versions.
            final long latestVisibleFqid = Engine.meta.getLatestVisible(originalFqid, context.getSecurityManager());
            
            Debug.edit.println("Lastest visible FQID for the entry being used as a template is ", latestVisibleFqid);
            
            // When no version is visible, the template still comes from the latest version of the
            // original entry rather than failing.
            if(latestVisibleFqid == -1) {
                
                Debug.edit.println("Using template from latest version of entry ", originalId, 
                    " (there are no non-hidden versions).");
                
                // return the latest version of that original entry.
                return Engine.meta.getEntryInfo(originalFqid, true);
            }

            // Example: if the latest version has fqid 42 and the latest visible is also 42, the
            // original's latest version is read; if the latest visible is 40, version 40 is read
            // instead.
            if(latestVisibleFqid == latestFqid) {
                Debug.edit.println("Using template from latest version of entry ", originalId);
                return Engine.meta.getEntryInfo(originalFqid, true);
            }
            else {
                Debug.edit.println("Using template from latest VISIBLE version of entry ", originalId, 
                    " indicating that this user cannot see the latest version ", 
                    Engine.atoms.getEntryId(latestFqid));
                return Engine.meta.getEntryInfo(latestVisibleFqid);
            }
        }
        
    }
    
    private static final Function<Item, String> getLabelRsProvider(final TemplateOptions options, 
            final TractionSecurityManager security) {
        // With loadLabels set, body items get empty inline label text, because labels then go onto
        // the new entry through setLabels and setEntryLabels; otherwise each body item's filtered
        // labels are written inline as rapid selector tokens.
        if(options.loadLabels) {
            return FunctionsUtil.staticValueFunction("");
        }
        else {
            return new Function<Item, String>() {
                @Override
                public final String apply(final Item item) {
                    return getLabelStringForItem(item, security, options);
                }
            };
        }
    }
    
    /**
     * Steps run in this order: optional read check, creation of the empty entry, template version
     * lookup and type check, rendering, title, body content, properties, and then the optional
     * attachments, relationships and labels.
     */
    private static final <N extends NewEntry_> N newEntryFromTemplate(
            final Context context, final Project inProj, final RequestedTemplate template, 
            final TemplateOptions templateOptions, final Function<Project, N> entryProvider) 
            throws AuthenticationException, EntryOutOfRangeException {
        
        final TractionId templateId = template.getId();
        final boolean exactEntry = template.useExactVersion();
        final String format = template.getEditFormat();
        
        final TractionSecurityManager security = context.getSecurityManager();
        if(templateOptions.enforceSecurity) {
            // Have to be able to read the template to use that for the new entry.
            security.checkReadX(templateId);
        }
        
        final N newEntry;
        try {
            newEntry = entryProvider.apply(inProj);
        }
        catch (RuntimeException e) {
            // A provider's wrapped AuthenticationException or EntryOutOfRangeException is rethrown
            // as itself so callers see the declared checked types; any other runtime exception is
            // rethrown unchanged.
            final Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof AuthenticationException){
                    throw (AuthenticationException)cause;
                }
                else if (cause instanceof EntryOutOfRangeException){
                    throw (EntryOutOfRangeException)cause;
                }
            }
            throw e;
        }
        
        newEntry.setUsedTemplateId(templateId);
        
        // With useExactVersion set, the version named by templateId is read; otherwise the latest
        // version this user may see.
        final EntryInfo<?,?,?,?,?,?,?> entryInfo = getTargetEntryInfo(context, templateId, exactEntry);
        
        switch(entryInfo.getType()) {
        // Recategorization entries cannot be used as templates.
        case 2:
        case 3:
            
            // The rejection happens before any content is copied, and the template id is passed as
            // the message argument.
            throw new TractionRuntimeException(i18n.core("editentry_cannot_use_recat_as_template_message", 
                new String[]{templateId.toString()}), 3);
        
        default:
            break;
        }
        
        // Load the actual edit entry with an item renderer according to the preferred editor.
        Item titleItem = null;
        final JournalRequest_ jreq = EditEntryUtil.getJournalRequestForEdit(context);
        // Any edit format other than "htmledit", including null, selects the text editor renderer.
        jreq.setRenderer("htmledit".equals(format) ? "htmledit" : "textedit");
        final AbstractEntry<?,?,?,?,?,?,?,?> templateEntry = entryInfo.getEntry(jreq);
        final ItemIterator allItems = templateEntry.getItems();
        // The first item is treated as the title; taking it advances the shared iterator, so
        // getContent only sees the remaining body items. The title item is kept even when
        // ignoreTitle is set, since labels are read from it later.
        if(allItems.hasNext()) {
            titleItem = allItems.nextItem();
            if(!templateOptions.ignoreTitle) {
                newEntry.setTitle(titleItem.getContent());
            }
        }
        else {
            // With no items, the body content is empty and title labels are skipped because
            // titleItem stays null.
            Debug.logWarning("The entry " + templateEntry.getTractionId() + " being used as a template does not appear " +
            		"to have any items.");
        }
        
        // Read back from the renderer set above, so it is true only for the "htmledit" format.
        final boolean usingRichText = "htmledit".equals(jreq.getRenderer());
        
        // The label provider is only consulted in rich text; plain text content never carries
        // inline labels.
        final String content = getContent(allItems, usingRichText, 
            getLabelRsProvider(templateOptions, security));        
        newEntry.setContent(content);
        newEntry.setCustomEntryType(entryInfo.getCustomEntryType());
        
        // Copy all properties, then clear edit_desc below.
        final GetProperty2 existingProperties = templateEntry.getProperties();
        final PropStore2 newProps = newEntry.getPropertyStore();
        final String[] pNames = existingProperties.getPropertyNames();
        // A null array of names is treated as no properties to copy.
        if (pNames != null) {
            for (String propName : pNames) {
                newProps.putProperty(propName, existingProperties.getProperty(propName));
            }
        }
        
        // If using rich text then set the text only to false. Otherwise inherit from the template.
        newEntry.setTextOnly(usingRichText ? false : entryInfo.isTextOnly());
        
        newEntry.setHeaderVolume(-1);
        newProps.putProperty("edit_desc", null);

        // Each option flag acts on its own, so any mix of attachments, relationships and labels
        // can be copied.
        if(templateOptions.loadAttachments) {
            final List<FileData> copiedAttachments = getCopiedAttachments(context, templateEntry);                
            newEntry.setAttachments(copiedAttachments);
        }
        
        if(templateOptions.loadRelationships) {
            final List<NewRelationship> relationships = getRelationships(context, templateEntry);                
            newEntry.setRelationships(relationships);
        }
        
        // Title labels are filtered by localLabelsOnly and by reclassify permission; entry labels
        // come from the title item's system labels, filtered only by permission.
        if(templateOptions.loadLabels && titleItem != null) {
            
            newEntry.setLabels(getTitleItemLabels(titleItem, security, templateOptions));
            newEntry.setEntryLabels(getEntryLabelIds(titleItem, security));
        }
        
        return newEntry;
    }
    
    /**
     * Example: plain text items "Intro" and "Body" give "Intro\r\n\r\nBody\r\n\r\n"; in rich text
     * an item the parser configuration encloses becomes "<p>\r\n" plus its label tokens and
     * content, then "</p>\r\n\r\n".
     */
    private static final String getContent(ItemIterator items, final boolean usingRichText, 
            final Function<Item, String> labelRsProvider) {
        
        final StringBuilder content = new StringBuilder();
        
        while (items.hasNext()) {
            Item curitem = items.nextItem();
            
            // Trim leading whitespace since it affects the processing for the item type
            // (i.e. a heading in plain text must start at the very beginning of the line in order to uncover the
            // heading markup).
            final String curItemContent = curitem.getContent().trim();

            final boolean shouldEncloseItem;
            final String itemLabels;
            if(usingRichText) {
                // The parser configuration decides from the trimmed content whether this item is
                // wrapped in paragraph tags.
                shouldEncloseItem = ParserConfiguration.getInstance().shouldEncloseInParagraphTags(curItemContent);                
                itemLabels = labelRsProvider.apply(curitem);
            }
            else {
                shouldEncloseItem = false;
                itemLabels = "";                
            }
            
            if(usingRichText && shouldEncloseItem) {
                content.append("<p>\r\n");                
            }
            
            // Label tokens go before the item content and, when enclosed, inside the paragraph.
            if(itemLabels.length() != 0) {
                content.append(itemLabels);
            }
            
            content.append(curItemContent);
            
            if(usingRichText && shouldEncloseItem) {
                content.append("</p>");                
            }
            
            // Every item, the last included, is followed by a blank line, so the content always
            // ends with "\r\n\r\n" unless there are no body items.
            content.append("\r\n\r\n");
        }
        
        return content.toString();
    }
    
    private static final List<FileData> getCopiedAttachments(final Context context, 
            final AbstractEntry<?,?,?,?,?,?,?,?> entry) throws TractionRuntimeException {        
        final List<FileData> copied = new ArrayList<FileData>();
        
        final AttachmentIterator attachments = entry.getAttachments();
        while(attachments.hasNext()){
            final Attachment attachment = attachments.next();
            
            // Each attachment gets its own temp file for the context user, named with the
            // "copied-" prefix and the attachment's extension.
            final TempFile temp = Engine.files.createNewTempFile(context.getUser(), "copied-", 
                    attachment.getExtension());
            
            FileData data = getCopiedAttachment(attachment, temp);
            
            // A failed copy deletes its temp file and leaves the attachment out, so the list can
            // be shorter than the template's attachments and no exception reaches the caller.
            if(data == null) {
                temp.delete();
            }
            else {
                copied.add(data);                
            }
        }
        
        return copied;
    }

    /**
     * Returns null after logging a warning when any exception occurs during the copy.
     */
    private static final FileData getCopiedAttachment(final Attachment attachment, final TempFile temp) {
        InputStream in = null;
        OutputStream out = null;
        FileData data = null;
        
        try {
            in = attachment.getInputStream();
            out = temp.getOutputStream();
            
            // The buffered wrapper is what finally flushes and closes, so buffered bytes reach the
            // temp file before it is closed.
            out = new BufferedOutputStream(out);
            
            FileUtil.copyToEOF(in, out);
            
            // The new FileData is built from the attachment's own file data, then pointed at the
            // temp copy and given isref false.
            data = FileData.create(attachment.getFileData());
            data.localfname = temp.getFileData().localfname;
            data.isref = false;
        }
        catch (Exception e) {
            Debug.logWarning(e, "Unable to copy attachment " + attachment + " for template operation");
        }
        finally {
            // Runs whether or not the copy succeeded, closing the input and flushing then closing
            // the output.
            FileUtil.close(in);
            FileUtil.flush(out);
            FileUtil.close(out);
        }
        
        return data;
    }
    
    private static final List<NewRelationship> getRelationships(final Context context, 
            final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
        final List<NewRelationship> relationships = new ArrayList<NewRelationship>();
        // The context must be a Context_ for this cast; the second list passed is a fresh one that
        // is not kept, and only the relationships list is returned.
        entry.getEntryInfo().loadRelationshipsForEdit((Context_)context, relationships, new ArrayList<>());
        return relationships;
    }

    /**
     * Get (filtered) labels for the given item for the user.
     */
    private static final LabelIterator getLabels(final Item item, final boolean localOnly, 
            final TractionSecurityManager security) {
        
        final LabelIterator labels = item.getLabels();
        
        final List<Predicate<Label>> filters = new ArrayList<Predicate<Label>>();
        if(localOnly) {
            // With localOnly set, labels whose names come from projects other than the item's own
            // project are skipped.
            filters.add(new LabelNameLabelFilter(LabelNameProjectFilter.skipFromOtherProjects(
                    item.getTractionId().getProject())));
        }
        
        // Keep only labels the user can reclassify with.
        if (security != null) {
            filters.add(new LabelNameLabelFilter(new CanReclassifyLabelNameFilter(security)));
        }
        
        // With localOnly unset and no security manager, the item's labels are returned unfiltered;
        // otherwise all filters are combined into one predicate through getFirstOrMultiFilter.
        if(filters.isEmpty()) {
            return labels;
        }
        else {
            return new FilteringLabelIterator(labels, FunctionsUtil.getFirstOrMultiFilter(filters));
        }
    }
        
    /**
     * For each item in the iterator call callback if the label does pass through the filter.
     */
    private static final void foreachUseableItemLabel(final Item item, final TractionSecurityManager security, 
            final boolean localOnly, final Consumer<? super LabelName> callback) {
        // The callback receives the LabelName of each label that passes the filters, in iterator
        // order.
        final LabelIterator labels = getLabels(item, localOnly, security);
        while(labels.hasNext()) {
            callback.accept(labels.nextLabel().getLabelName());
        }
    }
    
    private static final LabelIterator getSystemLabels(final Item item, final TractionSecurityManager security) {
        final LabelIterator labels = item.getSystemLabels();
        // System labels get no project filter, only the reclassify permission filter when a
        // security manager is given.
        if (security != null) {
            final Predicate<Label> filter = new LabelNameLabelFilter(new CanReclassifyLabelNameFilter(security));
            return new FilteringLabelIterator(labels, filter);
        }
        return labels;
    }
    
    private static final void foreachUseableSystemItemLabel(final Item item, final TractionSecurityManager security, 
            final Consumer<? super LabelName> callback) {
        final LabelIterator labels = getSystemLabels(item, security);
        while(labels.hasNext()) {
            callback.accept(labels.nextLabel().getLabelName());
        }
    }
    
    private static final String getLabelStringForItem(final Item item, final TractionSecurityManager security, 
            final TemplateOptions options) {
        
        // The item's own project is the context project, so its labels get the "+" prefix.
        final LabelNamesRapidSelectorStringBuilder builder = 
                new LabelNamesRapidSelectorStringBuilder(item.getTractionId().getProject());
        
        foreachUseableItemLabel(item, security, options.localLabelsOnly, builder);
        
        return builder.toString();
    }

    private static final List<String> getTitleItemLabels(final Item item, final TractionSecurityManager security, 
            final TemplateOptions options) {
        final LabelNameListBuilder builder = new LabelNameListBuilder(item.getTractionId().getProject());
        foreachUseableItemLabel(item, security, options.localLabelsOnly, builder);
        return builder.getRapidSelectorLabelNames();
    }

    private static final List<TractionId> getEntryLabelIds(final Item item, final TractionSecurityManager security) {
        final LabelNameTractionIdListBuilder builder = new LabelNameTractionIdListBuilder();
        foreachUseableSystemItemLabel(item, security, builder);
        return builder.getTractionIds();
    }
    
    private static final String getRapidSelectorFormat(final Project contextProj, final LabelName labelName) {
        final String rsFormat = labelName.getRapidSelectorFormat(contextProj);
        // Example: a label with format "tasks" gives "+tasks" when it belongs to the context
        // project, and plain "tasks" when it comes from another project.
        if(labelName.getProject().equals(contextProj)) {
            return "+" + rsFormat;
        }
        else {
            return rsFormat;
        }
    }
}
