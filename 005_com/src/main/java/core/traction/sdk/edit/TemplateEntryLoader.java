/*
 * Builds a new, unsaved entry whose content is copied from an existing entry used as a template.
 * Each public method picks a NewEntryCreator for the kind of entry wanted (normal entry, comment,
 * mail reply, mail-out or named page) and hands it to a shared path. That path checks read access,
 * creates the empty entry, picks which version of the template to read, and then fills the entry.
 * Filling reads the template through an edit journal request and copies the title, the remaining
 * items as content, attachments, properties, relationships and labels as the TemplateOptions
 * allow. Labels pass through small Consumer builders that turn label names into rapid selector
 * strings or id lists.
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
import core.traction.journal.atom.User_;
import core.traction.journal.file.FileFactory;
import core.traction.sdk.AbstractEntry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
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

public final class TemplateEntryLoader
{
	private static final String TRANSFORMER_NAME_TEMPLATE_CONTENT_ADJUST = "template_content_adjust";

	/**
	 * Creates the empty target entry for a project; AuthenticationException is its only checked
	 * exception, so the public entry points differ only in the creator they pass.
	 */
	@FunctionalInterface
	private static interface NewEntryCreator<N extends NewEntry_> {
		public N apply(Project curProject)
				throws AuthenticationException;
	}

	/**
	 * Collects labels into one string, with each rapid selector format wrapped in [[ and ]] in the
	 * order accept is called; toString returns everything appended so far. For example, two
	 * same-project labels whose formats are A and B give [[+A]][[+B]].
	 */
	private static final class LabelNamesRapidSelectorStringBuilder
	implements Consumer<LabelName>
	{
		private final Project contextProj;
		private final StringBuilder buff = new StringBuilder();

		private LabelNamesRapidSelectorStringBuilder(Project contextProj)
		{
			this.contextProj = contextProj;
		}

		@Override
		public final void accept(LabelName ln)
		{
			buff.append("[[");
			buff.append(getRapidSelectorFormat(contextProj, ln));
			buff.append("]]");
		}

		@Override
		public final String toString()
		{
			return buff.toString();
		}
	}

	/**
	 * Collects each label's rapid selector format into a list in call order, with the same +
	 * prefix rule as getRapidSelectorFormat; the list returned is the builder's own list, not a
	 * copy.
	 */
	private static final class LabelNameListBuilder
	implements Consumer<LabelName>
	{
		private final Project contextProj;
		private final List<String> list = new ArrayList<>();

		private LabelNameListBuilder(Project contextProj)
		{
			this.contextProj = contextProj;
		}

		@Override
		public final void accept(LabelName ln)
		{
			list.add(getRapidSelectorFormat(contextProj, ln));
		}

		public final List<String> getRapidSelectorLabelNames()
		{
			return list;
		}
	}

	/**
	 * Collects the TractionId of each label name and skips names whose id is null, so the list can
	 * be shorter than the number of labels seen.
	 */
	private static final class LabelNameTractionIdListBuilder
	implements Consumer<LabelName>
	{
		private final List<TractionId> list = new ArrayList<>();

		@Override
		public final void accept(LabelName ln)
		{
			final TractionId id = ln.getTractionId();
			if (id != null) {
				list.add(id);
			}
		}

		public final List<TractionId> getTractionIds()
		{
			return list;
		}
	}

	private TemplateEntryLoader() { }

	/**
	 * Normal entry from a requested template; read access is checked first when
	 * options.enforceSecurity is set.
	 */
	public static final NewEntry newEntryFromTemplate(final Context context,
	final Project project, final RequestedTemplate requestedTemplate,
	final TemplateOptions options)
			throws AuthenticationException, JournalException
	{
		return newEntryFromTemplate(context, project, requestedTemplate,
				options, normalEntryProvider(context));
	}

	/**
	 * Takes a template entry already in hand, so no read check or version choice is made: the
	 * entry's own EntryInfo is used as is.
	 */
	public static final NewEntry newEntryFromTemplate(final Project project,
	final AbstractEntry<?,?,?,?,?,?,?,?> templateEntry,
	final NewContentEntry.ContentFormat contentFormat,
	final TemplateOptions options) throws AuthenticationException
	{
		return newEntryFromTemplate(project, templateEntry, contentFormat,
				options, normalEntryProvider(templateEntry.getContext()));
	}

	/**
	 * Same path as a normal template, but the new entry is created as a comment on commentTarget.
	 */
	public static final NewEntry newCommentFromEntry(final Context context,
	final Project project, final RequestedTemplate requestedTemplate,
	final TemplateOptions options, final TractionId commentTarget)
			throws AuthenticationException, JournalException
	{
		return newEntryFromTemplate(context, project, requestedTemplate,
				options, commentProvider(context, commentTarget));
	}

	public static final MailReply newMailReplyFromTemplate(
	final Context context, final Project project,
	final RequestedTemplate requestedTemplate, final TemplateOptions options,
	final TractionId[] originalTargets)
			throws AuthenticationException, JournalException
	{
		return newEntryFromTemplate(context, project, requestedTemplate,
				options, mailReplyProvider(context, originalTargets));
	}

	/**
	 * targets, logMessage and suppressRelatedList are captured by the creator and passed unchanged
	 * to createNewMailOutEntry.
	 */
	public static final NewMailOutEntry newMailOutEntryFromTemplate(
	final Context context, final Project project,
	final RequestedTemplate requestedTemplate, final TemplateOptions options,
	final Set<? extends TractionId> targets, final boolean logMessage,
	final Set<? extends TractionId> suppressRelatedList)
			throws AuthenticationException, JournalException
	{
		return newEntryFromTemplate(context, project, requestedTemplate,
				options, mailOutProvider(context, targets,
						logMessage, suppressRelatedList));
	}

	public static final NewEntry newNewNamedPageFromEntry(
	final Context context, final Project project,
	final RequestedTemplate requestedTemplate, final TemplateOptions options,
	final PageName pageName) throws AuthenticationException, JournalException
	{
		return newEntryFromTemplate(context, project, requestedTemplate,
				options, namedPageProvider(context, pageName));
	}

	/**
	 * Each provider captures its arguments in a lambda, so in the requested-template path the
	 * entry is only made after the read check, when the project is applied.
	 */
	private static final NewEntryCreator<NewEntry_> normalEntryProvider(
	final Context context)
	{
		return (inProj) -> NewEntry_.createNewNormalEntry(context, inProj);
	}

	private static final NewEntryCreator<NewEntry_> commentProvider(
	final Context context, final TractionId commentTarget)
	{
		return (inProj) -> NewEntry_.createNewCommentEntry(commentTarget,
				context, inProj);
	}

	private static final NewEntryCreator<MailReply_> mailReplyProvider(
	final Context context, final TractionId[] originalTargets)
	{
		return (inProj) -> MailReply_.createNormalMailReply(context, inProj,
				originalTargets);
	}

	private static final NewEntryCreator<NewMailOutEntry_> mailOutProvider(
	final Context context, final Set<? extends TractionId> targets,
	final boolean logMessage, final Set<? extends TractionId> suppressRelatedList)
	{
		return (inProj) -> NewMailOutEntry_.createNewMailOutEntry(context,
				targets, inProj, logMessage, suppressRelatedList);
	}

	private static final NewEntryCreator<NewEntry_> namedPageProvider(
	final Context context, final PageName pageName)
	{
		return (inProj) -> NewEntry_.createNewNamedPage(context, inProj,
				pageName);
	}

	/**
	 * Chooses which version of the template to read. With useExactVersion the requested version's
	 * FQID is used directly. Otherwise it compares the latest version with the latest one this
	 * user's security manager may see. If none is visible (vis is -1) or the latest is visible,
	 * info is looked up by the original entry id; else the visible version is used. For example,
	 * with latest 10 and visible 8, version 8 is read.
	 */
	private static final EntryInfo<?,?,?,?,?,?,?> getTargetEntryInfo(
	final Context context, final TractionId originalTemplateTractionId,
	final boolean useExactVersion) throws EntryOutOfRangeException
	{
		final TractionId original = originalTemplateTractionId.getOriginal();

		if (useExactVersion) {
			Debug.edit.println("Template from exact version ",
					originalTemplateTractionId, " of entry ", original);

			return Engine.meta.getEntryInfo(
					originalTemplateTractionId.getFqid(), false);
		} else {
			final long originalEntryId = original.getFqid();

			final long latest = Engine.meta.getLatest(originalEntryId);
			final long vis = Engine.meta
					.getLatestVisible(originalEntryId, context.getSecurityManager());

			Debug.edit
					.println("Lastest visible FQID for the entry being used as a template is ",
							vis);

			/*-
			 * It's possible that we can't see any version of the
			 * requested entry, and vis will be -1.
			 */
			if (vis == -1L) {
				Debug.edit.println(
						"Using template from latest version of entry ",
						original,
						" (there are no non-hidden versions).");

				return Engine.meta.getEntryInfo(originalEntryId, true);
			}


			if (vis == latest) {
				Debug.edit.println("Using template from latest version of entry ", original);
				return Engine.meta.getEntryInfo(originalEntryId, true);
			} else {
				Debug.edit.println(
						"Using template from latest VISIBLE version of entry ",
						original,
						" indicating that this user cannot see the latest version ",
						Engine.atoms.getEntryId(latest));

				return Engine.meta.getEntryInfo(vis);
			}
		}
	}

	/**
	 * Returns the function getContent calls for each item's label prefix. With loadLabels off it
	 * always yields an empty string, so no labels are written into the content. Otherwise it
	 * builds the [[...]] string, filtered by the given security manager whatever enforceSecurity
	 * says.
	 */
	private static final Function<? super Item, String> getLabelRsProvider(
	final TemplateOptions options, final TractionSecurityManager security)
	{
		if (!options.loadLabels) {
			return Functions.constant("");
		} else {
			return (item) -> getLabelStringForItem(item, security, options);
		}
	}

	/**
	 * Variant for an entry object already in hand: creates the new entry, records the template's
	 * id and fills it from that entry's own info.
	 */
	private static final <N extends NewEntry_> N newEntryFromTemplate(
	final Project inProj, final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry,
	final NewContentEntry.ContentFormat requestedFormat, final TemplateOptions templateOptions,
	final NewEntryCreator<N> entryProvider) throws AuthenticationException
	{
		final N newEntry;

		// A creator may wrap an AuthenticationException in a RuntimeException; it is unwrapped and
		// rethrown as the checked exception so callers see its declared type, and any other
		// runtime failure is rethrown unchanged.
		try {
			newEntry = entryProvider.apply(inProj);
		} catch (final RuntimeException e) {
			final Throwable cause = e.getCause();

			if ((cause != null)
					&& (cause instanceof AuthenticationException)) {
				throw (AuthenticationException) cause;
			} else {
				throw e;
			}
		}

		newEntry.setUsedTemplateId(entry.getTractionId());

		return newEntryFromTemplate(newEntry, entry.getEntryInfo(), requestedFormat, templateOptions);
	}

	/**
	 * Shared path for requested templates. The read check comes before the empty entry is created,
	 * and the used template id is the requested id even when getTargetEntryInfo later picks a
	 * different version.
	 */
	private static final <N extends NewEntry_> N newEntryFromTemplate(
	final Context context, final Project inProj,
	final RequestedTemplate requestedTemplate,
	final TemplateOptions templateOptions, final NewEntryCreator<N> entryProvider)
			throws AuthenticationException, JournalException
	{
		final TractionId originalTemplateTractionId = requestedTemplate.getId();
		final boolean useExactVersion = requestedTemplate
				.useExactVersion();

		final TractionSecurityManager security = context.getSecurityManager();

		// With enforceSecurity off, no read check is made here and the template is read
		// regardless.
		if (templateOptions.enforceSecurity) {
			security.checkReadX(originalTemplateTractionId);
		}

		final N newEntry;

		try {
			newEntry = entryProvider.apply(inProj);
		} catch (final RuntimeException e) {
			final Throwable cause = e.getCause();

			if ((cause != null)
					&& (cause instanceof AuthenticationException)) {
				throw (AuthenticationException) cause;
			} else {
				throw e;
			}
		}

		// Records the id as requested, which may name a specific version, not the version chosen
		// below.
		newEntry.setUsedTemplateId(originalTemplateTractionId);

		final EntryInfo<?,?,?,?,?,?,?> msg = getTargetEntryInfo(context,
				originalTemplateTractionId, useExactVersion);

		return newEntryFromTemplate(newEntry, msg,
				requestedTemplate.getContentFormat(), templateOptions);
	}

	/**
	 * Fills newEntry from the template and returns the same object. Type codes 2 and 3 are
	 * rejected before anything is copied, so such a call leaves the entry with only its used
	 * template id set.
	 */
	private static final <N extends NewEntry_> N newEntryFromTemplate(
	final N newEntry, final EntryInfo<?,?,?,?,?,?,?> templateEntry,
	final NewContentEntry.ContentFormat requestedFormat, final TemplateOptions templateOptions)
	{
		// Recategorization entries cannot serve as templates.
		switch (templateEntry.getType()) {
			case 2:
			case 3:
				throw new IneligibleTargetMessageException(i18n.core(
						"editentry_cannot_use_recat_as_template_message",
						new String[] { templateEntry.toString() }));

			default:
				break;
		}

		final Context context = newEntry.getContext();

		// The journal request decides the renderer: when it is htmledit the content is built as
		// HTML, otherwise as text.
		final JournalRequest_ jreq = EditEntryLoader
				.getJournalRequestForEdit(context, requestedFormat,
						templateEntry.isTextOnly());

		final AbstractEntry<?,?,?,?,?,?,?,?> templateEntryObj = templateEntry.getEntry(jreq);

		// Attachments are copied to new temp files; any that fail to copy are dropped without an
		// error.
		if (templateOptions.loadAttachments) {
			newEntry.setNewAttachments(getCopiedAttachments(templateEntryObj));
		}

		// The same iterator serves the title and then getContent, so the first item becomes only
		// the title and is never repeated in the content; with ignoreTitle it is consumed and
		// dropped.
		final ItemIterator allItems = templateEntryObj.getItems();
		final Item titleItem;

		if (allItems.hasNext()) {
			titleItem = allItems.nextItem();

			if (!templateOptions.ignoreTitle) {
				newEntry.setTitle(titleItem.getContent());
			}
		} else {
			/*
			 * An entry without items has no title item to copy.
			 */
			titleItem = null;
			Debug.logWarning("The entry " + templateEntryObj.getTractionId()
					+ " being used as a template does not appear to have any items.");
		}

		final boolean usingRichText = "htmledit".equals(jreq
				.getRenderer());
		final TractionSecurityManager security = context
				.getSecurityManager();

		// Labels are embedded in the item text only for rich text, since getContent ignores the
		// provider in text mode.
		newEntry.setContent(getContent(allItems, usingRichText,
				getLabelRsProvider(templateOptions, security)));
		newEntry.setContentFormat(
				usingRichText ? NewContentEntry.ContentFormat.HTML
						: NewContentEntry.ContentFormat.TEXT);

		newEntry.setCustomEntryType(templateEntry.getCustomEntryType());

		newEntry.getProperties().putProperties(
				templateEntryObj.getProperties(),
				Collections.singleton("edit_desc"));
		// Automatic wrapping is on only for plain-text output from a text-only template.
		newEntry.setAutomaticLineWrappingActive(!usingRichText
				&& templateEntryObj.isTextOnly());
		newEntry.setHeaderVolume(Entry.MetadataDisplayVolume.DEFAULT);

		// Relationships are copied only when loadRelationships is set and the new entry is not
		// itself a template.
		if (!newEntry.isTemplate() && templateOptions.loadRelationships) {
			newEntry.setRelationships(getRelationships(context,
			        templateEntryObj));
		}

		// Label lists come from the title item only, so an entry with no items gets no labels even
		// when loading is on.
		if ((templateOptions.loadLabels) && (titleItem != null)) {
			newEntry.setLabels(getTitleItemLabels(titleItem, security,
					templateOptions));
		}

		if ((templateOptions.loadEntryLabels) && (titleItem != null)) {
			newEntry.setEntryLabels(getEntryLabelIds(titleItem, security,
					templateOptions));
		}

		return newEntry;
	}

	/**
	 * Joins each remaining item's trimmed text, each followed by a blank line (two CRLFs). In rich
	 * text the parser configuration decides, item by item, whether to wrap it in p tags, and the
	 * item's label string goes first, inside the p. For example, an item Hi with labels [[+A]]
	 * that should be enclosed gives <p>\r\n[[+A]]Hi</p>\r\n\r\n; in text mode the same item gives
	 * Hi\r\n\r\n. An empty iterator gives an empty string.
	 */
	private static final String getContent(final ItemIterator items,
	final boolean usingRichText,
	final Function<? super Item, String> labelRsProvider)
	{
		final StringBuilder content = new StringBuilder();

		while (items.hasNext()) {
			final Item curitem = items.nextItem();
			final String itemText = curitem.getContent().trim();
			final boolean encloseInParagraphTags;
			final String itemLabelsRs;

			if (usingRichText) {
				final ParserConfiguration config = ParserConfiguration
						.getInstance();

				encloseInParagraphTags = config
						.shouldEncloseInParagraphTags(itemText);

				itemLabelsRs = labelRsProvider.apply(curitem);
			} else {
				encloseInParagraphTags = false;
				itemLabelsRs = "";
			}

			if (usingRichText && encloseInParagraphTags) {
				content.append("<p>\r\n");
			}

			if (!itemLabelsRs.isEmpty()) {
				content.append(itemLabelsRs);
			}
			content.append(itemText);

			if (usingRichText && encloseInParagraphTags) {
				content.append("</p>");
			}

			content.append("\r\n\r\n");
		}

		return content.toString();
	}

	/**
	 * Copies each attachment and keeps only the copies that succeeded.
	 */
	private static final List<TempFile> getCopiedAttachments(
	final AbstractEntry<?,?,?,?,?,?,?,?> entry) throws TractionRuntimeException
	{
		return entry.getAttachments().stream()
				.map(TemplateEntryLoader::getCopiedAttachment)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * The input stream is closed by try-with-resources once the temp file is created. An IO or
	 * runtime failure, or a temp file that reports hadError, yields null for the caller to filter
	 * out.
	 */
	private static final TempFile getCopiedAttachment(
	final Attachment attachment)
	{
		final TempFile temp;

		try (final InputStream input = attachment.getInputStream()) {
			temp = Engine.files.createNewTempFile(
					getCopiedAttachmentTempFileParameters(attachment, input));
		} catch (final IOException | RuntimeException e) {
			/*
			 * An attachment that cannot be copied is skipped.
			 */
			return null;
		}

		if (temp.hadError()) {
			return null;
		} else {
			return temp;
		}
	}

	/**
	 * The temp file takes the attachment's file data and user, and a name made of copied- followed
	 * by the attachment's id in ASCII form.
	 */
	private static final FileFactory.TempFileParameters getCopiedAttachmentTempFileParameters(
	final Attachment attachment, final InputStream input)
	{
		final FileData metadata = attachment.getFileData();

		return new FileFactory.SimpleTempFileParameters(input, metadata,
				false, (User_) attachment.getContext()
						.getUser(), "copied-" + attachment.getTractionId()
						.toAsciiString(), null);
	}

	/**
	 * Relationships are loaded into a fresh list, which is returned; the second list passed in is
	 * not kept.
	 */
	private static final List<NewRelationship> getRelationships(
	final Context context, final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> templateEntry)
	{
		final List<NewRelationship> relationships = new ArrayList<>();

		templateEntry.getEntryInfo().loadRelationshipsForEdit(
				(Context_) context, relationships, new ArrayList<>());

		return relationships;
	}

	/**
	 * Returns the item's normal labels, filtered only as asked. localOnly keeps labels of the
	 * item's own project, and a non-null security manager keeps labels that pass checkReclassifyQ.
	 * When both apply a label must pass both; with neither, the iterator is returned unfiltered.
	 */
	private static final LabelIterator getLabels(final Item item,
	final boolean localOnly, final TractionSecurityManager security)
	{
		final LabelIterator labels = item.getLabels().getNormal();
		final List<Predicate<LabelName>> filters = new ArrayList<>();

		if (localOnly) {
			filters.add(LabelNameProjectFilter.onlyThis(item.getTractionId()
					.getProject()));
		}

		if (security != null) {
			filters.add(security::checkReclassifyQ);
		}

		if (filters.isEmpty()) {
			return labels;
		} else {
			return new FilteringLabelIterator(labels,
					HasLabelNameFilter.createInstanceForLabels(
							PredicatesUtil
									.and(filters)));
		}
	}

	private static final void foreachUseableItemLabel(final Item item,
	final TractionSecurityManager security,
	final boolean localOnly, final Consumer<? super LabelName> callback)
	{
		final LabelIterator labels = getLabels(item, localOnly, security);

		labels.stream().map(Label::getLabelName).forEach(callback);
	}

	/**
	 * System labels get only the security filter; there is no local-only option for them.
	 */
	private static final LabelIterator getSystemLabels(final Item item,
	final TractionSecurityManager security)
	{
		final LabelIterator labels = item.getLabels().getSystem();

		if (security != null) {
			final Predicate<Label> filter = HasLabelNameFilter
					.createInstanceForLabels(security::checkReclassifyQ);

			return new FilteringLabelIterator(labels, filter);
		} else {
			return labels;
		}
	}

	private static final void foreachUseableSystemItemLabel(final Item item,
	final TractionSecurityManager security, final Consumer<? super LabelName> callback)
	{
		final LabelIterator labels = getSystemLabels(item, security);

		while (labels.hasNext()) {
			final Label curLabel = labels.nextLabel();
			callback.accept(curLabel.getLabelName());
		}
	}

	/**
	 * Builds the [[...]] prefix string for one item, with the item's own project as the context
	 * for the + prefix.
	 */
	private static final String getLabelStringForItem(final Item item,
	final TractionSecurityManager security, final TemplateOptions options)
	{
		final LabelNamesRapidSelectorStringBuilder builder = new LabelNamesRapidSelectorStringBuilder(
				item.getTractionId().getProject());

		foreachUseableItemLabel(item, security, options.localLabelsOnly,
				builder);

		return builder.toString();
	}

	/**
	 * Unlike the content labels, the security filter here applies only when enforceSecurity is
	 * set; passing null turns it off in getLabels.
	 */
	private static final List<String> getTitleItemLabels(final Item item,
	final TractionSecurityManager security, final TemplateOptions options)
	{
		final LabelNameListBuilder builder = new LabelNameListBuilder(
				item.getTractionId().getProject());

		foreachUseableItemLabel(item,
				options.enforceSecurity ? security : null,
				options.localLabelsOnly, builder);

		return builder.getRapidSelectorLabelNames();
	}

	/**
	 * Entry labels are the title item's system labels reduced to their TractionIds, with the same
	 * enforceSecurity rule as the title labels.
	 */
	private static final List<TractionId> getEntryLabelIds(final Item item,
	final TractionSecurityManager security, final TemplateOptions options)
	{
		final LabelNameTractionIdListBuilder builder = new LabelNameTractionIdListBuilder();

		foreachUseableSystemItemLabel(item,
				options.enforceSecurity ? security : null, builder);

		return builder.getTractionIds();
	}

	/**
	 * Adds a + before the label's rapid selector format when the label belongs to contextProj. For
	 * example, if the format is A, a label of the same project gives +A and one from another
	 * project gives A.
	 */
	private static final String getRapidSelectorFormat(
	final Project contextProj, final LabelName ln)
	{
		final String rsFormat = ln.getRapidSelectorFormat(contextProj);

		if (ln.getProject().equals(contextProj)) {
			return "+" + rsFormat;
		} else {
			return rsFormat;
		}
	}
}
