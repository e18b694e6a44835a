/*
 * Wraps another EntryClass, and each overridden method except getConfiguration and toString just
 * calls the same method on delegate() and returns its result. A subclass therefore overrides only
 * the behaviour it changes and inherits the delegate's answers for everything else. delegate() is
 * called afresh on every forwarded call and nothing is cached here, so a subclass may compute the
 * delegate or swap it. Methods this class does not override, such as getName (which toString
 * uses), keep their inherited behaviour and are not forwarded.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.config.BootstrapConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewReceivedMailEntry;
import com.bralatix.sdk.mail.input.IdDirectiveRule;
import com.bralatix.sdk.mail.input.UserDirectiveRule;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.token.EntryDecorator;
import com.bralatix.sdk.token.TokenRendererSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * A forwarding decorator for {@link EntryClass EntryClass classes} which helps
 * simplify the creation of classes which override and delegate some or all methods.
 * <p>
 * Methods may be overridden as usual.
 * </p>
 */
public abstract class ForwardingEntryClass extends EntryClass {

	/**
	 * Gets the delegate which all calls should be forwarded to.
	 * @return The delegate.
	 */
	protected abstract EntryClass delegate();

	/* ************************************************** */
	/* **************** EntryClass Methods ************** */
	/* ************************************************** */

	// Uses the own configuration once the bootstrap configuration is ready, otherwise
	// the delegate's.
	@Override
	public Configuration getConfiguration() {
		// The readiness test runs on every call, so the same instance can answer with the
		// delegate's configuration early in startup and with its own afterwards. A value fetched
		// before readiness may therefore differ from one fetched after it.
		if (BootstrapConfiguration.getInstanceIfReady() != null) {
			return super.getConfiguration();
		}

		return delegate().getConfiguration();
	}

	@Override
	public String toString() {
		// Example: a class pkg.GoalWrapper whose own getName() gives goal, wrapping a delegate
		// whose text is D, yields pkg.GoalWrapper:goal->{D}.
		StringBuilder ret = new StringBuilder();
		ret.append(this.getClass().getName());
		ret.append(":");
		ret.append(getName());
		ret.append("->{");
		// If the delegate is itself a ForwardingEntryClass, its text nests here, adding one level
		// of braces for each wrapping layer.
		ret.append(delegate().toString());
		ret.append('}');
		return ret.toString();
	}

	/**
	 * The permission checks for authoring, commenting, email reply, editing and authoring by email
	 * answer exactly as the delegate does. Overriding one overload does not change its sibling, so
	 * a subclass that restricts canEdit(NewEdit) must also override canEdit(Context, TractionId)
	 * if both paths should agree.
	 */
	@Override
	public boolean canAuthor(NewEntry newEntry) {
		return delegate().canAuthor(newEntry);
	}

	@Override
	public boolean canAuthor(Context context, Project project) {
		return delegate().canAuthor(context, project);
	}

	@Override
	public boolean canComment(Context context, TractionId targetId, Project commentProject) {
		return delegate().canComment(context, targetId, commentProject);
	}

	@Override
	public boolean canEmailReply(MailReply newEntry) {
		return delegate().canEmailReply(newEntry);
	}

	@Override
	public boolean canEdit(NewEdit newEntry) {
		return delegate().canEdit(newEntry);
	}

	@Override
	public boolean canEdit(Context context, TractionId targetId) {
		return delegate().canEdit(context, targetId);
	}

	@Override
	public boolean canAuthorByEmail(NewReceivedMailEntry newEntry) {
		return delegate().canAuthorByEmail(newEntry);
	}

	@Override
	public boolean canAuthorByEmail(Context context, TractionId replyTargetId, Project project) {
		return delegate().canAuthorByEmail(context, replyTargetId, project);
	}

	/**
	 * The renderer set is handed over unchanged, and the decorator comes entirely from the
	 * delegate.
	 */
	@Override
	public EntryDecorator getEntryDecorator(Entry entry, TokenRendererSet urlTokenRendererSet) {
		return delegate().getEntryDecorator(entry, urlTokenRendererSet);
	}

	/**
	 * View types, editor window settings and, further down, link texts all come from the delegate,
	 * so the wrapped class keeps its interface unless a subclass overrides the matching getter.
	 */
	@Override
	public String getNewEntryViewType(Context context) {
		return delegate().getNewEntryViewType(context);
	}

	@Override
	public String getEntryPropertySearchType(String propertyName) {
		return delegate().getEntryPropertySearchType(propertyName);
	}

	@Override
	public String getEditEntryViewType(Context context) {
		return delegate().getEditEntryViewType(context);
	}

	@Override
	public String getCommentViewType(Context context) {
		return delegate().getCommentViewType(context);
	}

	@Override
	public String getEmailReplyViewType(Context context) {
		return delegate().getEmailReplyViewType(context);
	}

	@Override
	public String getEditorWindowFeaturesKey(Context context) {
		return delegate().getEditorWindowFeaturesKey(context);
	}

	@Override
	public String getEditorWindowFeatures(Context context) {
		return delegate().getEditorWindowFeatures(context);
	}

	@Override
	public String getEditorWindowName(Context context) {
		return delegate().getEditorWindowName(context);
	}

	/**
	 * Each form factory getter forwards on its own. Replacing the new-entry form does not affect
	 * the comment, reply, edit or single-view edit forms.
	 */
	@Override
	public FormFactory getNewEntryFormFactory() {
		return delegate().getNewEntryFormFactory();
	}

	@Override
	public FormFactory getCommentFormFactory() {
		return delegate().getCommentFormFactory();
	}

	@Override
	public FormFactory getEmailReplyFormFactory() {
		return delegate().getEmailReplyFormFactory();
	}

	@Override
	public FormFactory getEditEntryFormFactory() {
		return delegate().getEditEntryFormFactory();
	}

	@Override
	public FormFactory getSingleEntryViewEditFormFactory() {
		return delegate().getSingleEntryViewEditFormFactory();
	}

	/**
	 * Deprecated methods are forwarded too, so callers still using them see the delegate's
	 * answers.
	 */
	@Override
	@Deprecated
	public boolean customEntryTypeIsArticle() {
		return delegate().customEntryTypeIsArticle();
	}

	@Override
	@Deprecated
	public boolean customEntryTypeIsComment() {
		return delegate().customEntryTypeIsComment();
	}

	@Override
	public boolean supportsMailEntryPosting() {
		return delegate().supportsMailEntryPosting();
	}

	/**
	 * The index type reaches the delegate unchanged, including null.
	 */
	@Override
	public String getCustomViewType(String indexType) {
		return delegate().getCustomViewType(indexType);
	}

	/**
	 * Both routing rule lists are returned as the delegate gives them; nothing is merged or added
	 * here.
	 */
	@Override
	public List<IdDirectiveRule> getMailEntryRoutingIdDirectiveRules() {
		return delegate().getMailEntryRoutingIdDirectiveRules();
	}

	@Override
	public List<UserDirectiveRule> getMailEntryRoutingUserDirectiveRules() {
		return delegate().getMailEntryRoutingUserDirectiveRules();
	}

	@Deprecated
	@Override
	public boolean supportsMainEntryRoutingUserIdDirectives() {
		return delegate().supportsMainEntryRoutingUserIdDirectives();
	}

	@Override
	public Project getDefaultNewEntryProject(Context context) {
		return delegate().getDefaultNewEntryProject(context);
	}

	@Override
	public boolean hideCommentTitle() {
		return delegate().hideCommentTitle();
	}

	@Override
	public boolean hideEntryTitleInFlattenedThread() {
		return delegate().hideEntryTitleInFlattenedThread();
	}

	@Override
	public String getNewEntryLinkText() {
		return delegate().getNewEntryLinkText();
	}

	@Override
	public String getCommentLinkText() {
		return delegate().getCommentLinkText();
	}

	@Override
	public String getEmailReplyLinkText() {
		return delegate().getEmailReplyLinkText();
	}

	@Override
	public String getEditEntryLinkText() {
		return delegate().getEditEntryLinkText();
	}

	@Override
	public boolean preferCustomEntryType() {
		return delegate().preferCustomEntryType();
	}

	@Override
	public String getOtherCustomEntryTypeName() {
		return delegate().getOtherCustomEntryTypeName();
	}

	@Override
	public String getCommentThreadViewType() {
		return delegate().getCommentThreadViewType();
	}

	@Override
	public String getEntryShareDocumentsViewType() {
		return delegate().getEntryShareDocumentsViewType();
	}

	@Override
	public boolean useSubjectAsContentOfMailEntryOnEmptyMessage() {
		return delegate().useSubjectAsContentOfMailEntryOnEmptyMessage();
	}

	@Override
	public Collection<String> getDefaultMailEntryLabelsRapidSelectorFormat() {
		return delegate().getDefaultMailEntryLabelsRapidSelectorFormat();
	}

	/* ********************************************* */
	/* ********** Protected Dates Methods ********** */
	/* ********************************************* */

	@Override
	protected void setCustomStandardDateImpl(GetPutProperty entryProperties, UTCDisplayDate date)
		throws UnsupportedOperationException {
		// The delegate's protected methods are callable here because this class shares a package
		// with EntryClass. A subclass in another package can override these methods but cannot
		// call them on delegate() itself. Whatever the delegate throws, including
		// UnsupportedOperationException, propagates unchanged.
		delegate().setCustomStandardDateImpl(entryProperties, date);
	}

	@Override
	protected UTCDisplayDate getCustomStandardDate(Entry entry, DateType dateType) {
		// Each overload forwards to the delegate's overload for the same parameter type, chosen by
		// the argument's static type: Entry, NewEntry or GetProperty.
		return delegate().getCustomStandardDate(entry, dateType);
	}

	@Override
	protected UTCDisplayDate getCustomStandardDate(NewEntry entry, DateType dateType) {
		return delegate().getCustomStandardDate(entry, dateType);
	}

	@Override
	protected UTCDisplayDate getCustomStandardDate(GetProperty entry, DateType dateType) {
		return delegate().getCustomStandardDate(entry, dateType);
	}

	@Override
	protected CustomStandardDateResult getCustomStandardDateImpl(GetProperty entry, DateType dateType) {
		// getCustomStandardDate is forwarded directly above instead of going through this object's
		// getCustomStandardDateImpl. As a result, a subclass that overrides only this Impl method
		// does not change what getCustomStandardDate returns on the wrapper.
		return delegate().getCustomStandardDateImpl(entry, dateType);
	}

	@Override
	protected UTCDisplayDate getStandardDateDefault(Entry entry, DateType dateType) {
		return delegate().getStandardDateDefault(entry, dateType);
	}

	@Override
	protected boolean isAllDayStandardDate(GetProperty entryProperties, DateType dateType) {
		return delegate().isAllDayStandardDate(entryProperties, dateType);
	}

	/**
	 * The all-day flag is passed through untouched; the range is computed entirely by the
	 * delegate.
	 */
	@Override
	public UTCCalendarDateRange getCalendarDateRange(Entry entry, boolean allDayUTCRange) {
		return delegate().getCalendarDateRange(entry, allDayUTCRange);
	}

	/**
	 * The bucket list and the by-name lookup forward separately, so a subclass changing one must
	 * change the other to stay consistent. The same applies to reference buckets.
	 */
	@Override
	public List<? extends LabelNameBucket> getLabelNameBuckets() {
		return delegate().getLabelNameBuckets();
	}

	@Override
	public LabelNameBucket getLabelNameBucket(String name) {
		return delegate().getLabelNameBucket(name);
	}

	@Override
	public List<? extends ReferenceBucket> getReferenceBuckets() {
		return delegate().getReferenceBuckets();
	}

	@Override
	public ReferenceBucket getReferenceBucket(String name) {
		return delegate().getReferenceBucket(name);
	}

	/**
	 * The returned list is the delegate's; no aliases of the wrapper are added.
	 */
	@Override
	public List<String> getAliases() {
		return delegate().getAliases();
	}

	@Override
	public StandardEntryDateEntryPropertyDefinition
		getStandardEntryDateEntryPropertyDefinitionForPropertyName(String standardEntryDateEntryPropertyDefinition) {
		return delegate().getStandardEntryDateEntryPropertyDefinitionForPropertyName(
			standardEntryDateEntryPropertyDefinition);
	}

	@Override
	public boolean isNormalActionTarget() {
		return delegate().isNormalActionTarget();
	}

	@Override
	public boolean isNormalIndexEntryTypeFamily() {
		return delegate().isNormalIndexEntryTypeFamily();
	}

	@Override
	public boolean isEligibleForContentIndexEntryType() {
		return delegate().isEligibleForContentIndexEntryType();
	}

	@Override
	public boolean isEligibleForCommentIndexEntryType() {
		return delegate().isEligibleForCommentIndexEntryType();
	}

	/**
	 * The indexing boost and the indexing eligibility flags above are the delegate's values, so
	 * the wrapper indexes like the wrapped class.
	 */
	@Override
	public double getStaticDocumentIndexingBoost() {
		return delegate().getStaticDocumentIndexingBoost();
	}

	@Override
	public boolean linkByNamesDisabledByDefault() {
		return delegate().linkByNamesDisabledByDefault();
	}

	@Override
	public boolean commentsInheritEntryClassByDefault() {
		return delegate().commentsInheritEntryClassByDefault();
	}

	@Override
	public boolean commentsInheritEntryTagsByDefault() {
		return delegate().commentsInheritEntryTagsByDefault();
	}

	@Override
	public boolean useContentSnippetAsDefaultTitle() {
		return delegate().useContentSnippetAsDefaultTitle();
	}

	@Override
	public boolean shouldAutomaticallyCreateEntryTag() {
		return delegate().shouldAutomaticallyCreateEntryTag();
	}

	/**
	 * The candidate class is passed as is. If it is itself a wrapper, the delegate sees the
	 * wrapper rather than its inner class.
	 */
	@Override
	public boolean canBeUsedAsTemplateFor(EntryClass entryClassOfEntryToBeCreated) {
		return delegate().canBeUsedAsTemplateFor(entryClassOfEntryToBeCreated);
	}

	@Override
	public String getDisplayTextSingular() {
		return delegate().getDisplayTextSingular();
	}

	@Override
	public String getDisplayTextSingularIndefinite() {
		return delegate().getDisplayTextSingularIndefinite();
	}

	/**
	 * Subscribed and assigned users both come from the delegate for the given entry.
	 */
	@Override
	public Set<User> getUsersSubscribed(Entry entry) {
		return delegate().getUsersSubscribed(entry);
	}

	@Override
	public Set<User> getUsersAssigned(Entry entry) {
		return delegate().getUsersAssigned(entry);
	}
}
