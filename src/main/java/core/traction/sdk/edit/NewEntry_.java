/*
 * Builds a new content entry, or a comment on an existing entry or item, before it is submitted.
 * The static factories run a permission check, construct the object with a record type and a draft
 * id, and then set up either the entry style or a comment target. Setting a comment target stores
 * the target id together with its EntryInfo in commentTarget. From then on, comment status, the
 * activity target and operation, permission checks, the default title, the debug text and the
 * relationship block written on submit all branch on that field. The submit hooks supply the
 * record, its processor, the stats counter, the meter and the event dispatcher.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.event.EntryEventDispatcher;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

public class NewEntry_ extends AbstractNewNormalContentEntry_<NewContentEntryRecord> implements NewEntry {
	
	//---------------------------------------------------------------------------------------------------------------------------------
	private static final class CommentTarget {
		/**
		 * The id the caller targeted, which may name an entry or one item of it, paired with the
		 * EntryInfo of the entry it belongs to. Equality and hashing use both values.
		 */
		private final TractionId_ id;
		private final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo;
		
		//-----------------------------------------------------------------------------------------------------------------------------
		private CommentTarget(TractionId_ id, EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo) {
			this.id = id;
			this.entryInfo = entryInfo;
		}
		
		@Override
		public final boolean equals(Object other) {
			// Any object that is not a CommentTarget, including null, compares unequal; two
			// targets are equal only when both the id and the EntryInfo match.
			if (other instanceof CommentTarget otherTarget) {
				if (id.equals(otherTarget.id) && entryInfo.equals(otherTarget.entryInfo)) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public final int hashCode() {
			return Objects.hash(id, entryInfo);
		}
		
		@Override
		public final String toString() {
			return id + " (" + entryInfo + ")";
		}
		
		//-----------------------------------------------------------------------------------------------------------------------------
		public final TractionId getTractionId() {
			return id;
		}
		
		public final Entry getEntry(Context_ ctx) {
			// A fresh clean journal request is created from the context on every call, so each
			// getEntry or getItem resolves the entry anew instead of reusing an Entry from an
			// earlier call.
			return entryInfo.getEntry((JournalRequest_) ctx.createCleanJournalRequest());
		}
		
		public final Item getItem(Context_ ctx) {
			final Entry entry = getEntry(ctx);
			// An item id resolves to that item inside the entry; an id that names only the entry
			// falls back to the entry's title item.
			if (id.isItem() == true) {
				return entry.getItem(id);
			}
			return entry.getTitleItem();
		}
		
		public final EntryInfo<?, ?, ?, ?, ?, ?, ?> getEntryInfo() {
			return entryInfo;
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	public static final NewEntry_ createNewCommentEntry(Item targetItem, Project_ project, UUID draftId) throws AuthenticationException {
		// A null target fails with the generic no-target exception before the context is read from
		// the item.
		if (targetItem == null) {
			throw SecurityExceptionUtil.genericNoTargetException();
		}
		// The permission check below uses the original id with the item part removed, so it tests
		// the entry, with the publish flag passed as false. initCommentTarget then repeats the
		// comment check using the real publish state.
		final TractionId targetItemId = targetItem.getTractionId().getOriginal();
		final Context_ ctx = (Context_) targetItem.getEntry().getContext();
		ctx.security().checkCommentX(targetItemId.removeItem(), project, false);
		final NewEntry_ ret = new NewEntry_(ctx, project, 100, true, draftId);
		ret.initCommentTarget((AbstractItem) targetItem, false);
		return ret;
	}
	
	/**
	 * Post-comment permission is checked on the target's project first. The target is then
	 * resolved, with an out-of-range target reported as no such entry. Finally, comment permission
	 * is checked again using this entry's project and its publish flag, which initialisation may
	 * have turned off.
	 */
	public static final NewEntry_ createNewCommentEntry(Context_ ctx, Project_ project, TractionId_ target, UUID draftId) throws AuthenticationException {
		if (target == null) {
			throw SecurityExceptionUtil.genericNoTargetException();
		}
		ctx.getSecurityManager().checkPostCommentX(target.getProject(), null);
		final NewEntry_ ret = new NewEntry_(ctx, project, 100, true, draftId);
		try {
			ret.initCommentTargetNormal(target);
		} catch (final EntryOutOfRangeException e) {
			throw SecurityExceptionUtil.noSuchEntryException(target);
		}
		ctx.getSecurityManager().checkCommentX(target, ret.getProject(), ret.getPublishOnSubmit());
		return ret;
	}
	
	/**
	 * A normal entry needs author permission on the project before it is constructed.
	 */
	public static final NewEntry_ createNewNormalEntry(Context_ ctx, Project_ project, UUID draftId) throws AuthenticationException {
		ctx.getSecurityManager().checkAuthorX(project);
		final NewEntry_ ret = new NewEntry_(ctx, project, 100, true, draftId);
		ret.initEntryStyle();
		return ret;
	}
	
	/**
	 * Example: if the page name belongs to the same project as proj, the title becomes the name's
	 * current text. A global name, whose project is null, leaves the title unset. In both cases
	 * the name state becomes the single link-by-name entry. No draft id is passed.
	 */
	public static final NewEntry_ createNewNamedPage(Context_ ctx, Project_ proj, PageName pageName) throws AuthenticationException {
		final NewEntry_ ret = NewEntry_.createNewNormalEntry(ctx, proj, null);
		final Project nameProject = pageName.getProject();
		final boolean isGlobal = (nameProject == null);
		final PageNameState nameState = new PageNameState(-1, pageName, !isGlobal, false);
		if (isGlobal == false && Objects.equals(proj, nameProject) == true) {
			ret.setTitle(pageName.getCurrentName());
		}
		ret.setNameLinkData(true, Collections.singletonList(nameState), nameState);
		return ret;
	}

	public static final NewEntry_ createNewTemplateEntry(Context context, Project proj, UUID draftId) {
		// Unlike the other factories, this template factory runs no permission check and takes the
		// SDK interfaces, casting them to the internal types.
		final NewEntry_ ret = new NewEntry_((Context_) context, (Project_) proj, 0x11, true, draftId);
		ret.initEntryStyle();
		return ret;
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	protected class NewEntryTempPersonalDraft extends AbstractNewNormalContentEntry_<NewContentEntryRecord>.TempPersonalDraft {
		/**
		 * A temporary personal draft that reports comment status and the target id from the
		 * enclosing entry at call time, so a target set after the draft is created is still
		 * reported.
		 */
		protected NewEntryTempPersonalDraft() {
			//noop
		}

		@Override
		public final boolean isComment() {
			return NewEntry_.this.isComment();
		}
		
		@Override
		public final TractionId getCommentTargetId() {
			return NewEntry_.this.getCommentTargetId();
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	private CommentTarget commentTarget;
	/**
	 * Null means the entry was not created from a template; only setUsedTemplateId changes it.
	 */
	private TractionId fromTemplateId = null;

	//---------------------------------------------------------------------------------------------------------------------------------
	protected NewEntry_(Context_ ctx, Project_ proj, int recordType, boolean doInitFlags, UUID draftId) {
		super(ctx, proj, recordType, doInitFlags, draftId);
	}

	@Override
	protected PersonalDraft createTempPersonalDraft() {
		return new NewEntryTempPersonalDraft();
	}
	
	@Override
	protected final TractionId getCurrentOwningGoalId() {
		// Returns the first entry label whose label name has the system type "goal", or null when
		// no label matches; the milestone lookup below works the same way.
		return getCurrentOwningEntryIdFromEntryLabels("goal");
	}
	
	@Override
	protected final TractionId getCurrentOwningMilestoneId() {
		return getCurrentOwningEntryIdFromEntryLabels("milestone");
	}
	
	@Override
	public Target getActivityTarget() {
		if (isComment() == true) {
			// Comments report a reply target built from the target id and this entry's project;
			// non-comments report no target and no operation.
			return ctx.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(commentTarget.getTractionId(), proj);
		}
		return null;
	}
	
	@Override
	public Operation getActivityOperation() {
		if (isComment() == true) {
			return StandardOperation.ENTRY_REPLY;
		}
		return null;
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------
	@Override
	public final boolean isComment() {
		if (commentTarget == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public final TractionId getCommentTargetId() {
		if (commentTarget == null) {
			return null;
		}
		return commentTarget.getTractionId();
	}
	
	@Override
	public final Item getCommentTarget() {
		if (commentTarget == null) {
			return null;
		}
		return commentTarget.getItem(ctx);
	}
	
	@Override
	public final boolean isFromTemplate() {
		if (fromTemplateId == null) {
			return false;
		}
		return true;
	}
	
	@Override
	public final TractionId getTemplateId() {
		return fromTemplateId;
	}
	
	@Override
	public final Entry getPreview(CJournalRequest jrequest) throws AuthenticationException {
		final NewContentEntryRecord record;
		try {
			// The record is built with the argument true for preview. A SubmitException is
			// rethrown as a MessageException, so callers see only the checked exceptions declared
			// here.
			record = createEntryRecord(true);
		} catch (SubmitException e) {
			throw new MessageException(e);
		}
		return Engine.journal.getSdkJournalImpl().getPreview(jrequest, record, getPageNameStates());
	}
	
	/**
	 * Comments need comment permission on the target with the current publish flag; other entries
	 * need author permission on the project.
	 */
	public final void checkBaseAuthorPermissionX() throws AuthenticationException {
		if (commentTarget != null) {
			getSecurityManager().checkCommentX(commentTarget.getTractionId(), proj, publishOnSubmit());
		} else {
			getSecurityManager().checkAuthorX(proj);
		}
	}
	
	public final void checkEntryClassAuthorPermissionX() throws AuthenticationException {
		if (commentTarget != null) {
			// Both branches ask the entry class whether it may author a read-only wrapper of this
			// entry; they differ only in the friendly message.
			if (getEntryClass().canAuthor(ForwardingNewEntry.createReadOnlyInstance(this)) == false) {
				throw SecurityExceptionUtil.customInvalidConditionFriendlyException("You are not allowed to create comments or replies using the "
						+ getEntryClass().getDisplayName() + " entry class.");
			}
		} else {
			if (getEntryClass().canAuthor(ForwardingNewEntry.createReadOnlyInstance(this)) == false) {
			throw SecurityExceptionUtil.customInvalidConditionFriendlyException("You are not allowed to create new entries using the "
					+ getEntryClass().getDisplayName() + " entry class.");
			}
		}
	}
	
	@Override
	protected void checkPermissions() throws AuthenticationException {
		// Checks run in this order: base author permission, then the entry class, then read
		// permission on the project, which is required only when the proxy properties might define
		// a proxy.
		checkBaseAuthorPermissionX();
		checkEntryClassAuthorPermissionX();
		if (Proxy.mightHaveProxyDefinition(ProxyEntryUtil.getProxyProperties(this)) == true) {
			getSecurityManager().checkReadX(proj);
		}
	}
	
	@Override
	protected Set<String> getAssociatedNotificationDocumentIds(Entry justPosted) {
		// This local variable hides the field. Notification document ids come from the entry being
		// replied to, and a posted entry with no comment target has none.
		final Item commentTarget = justPosted.getCommentTarget();
		if (commentTarget == null) {
			return Collections.emptySet();
		}
		final Set<String> ret = getDocumentIdsForEntry(commentTarget.getEntry());
		return ret;
	}
	
	@Override
	protected Stats.Counter getStatsCounter() {
		return Stats.post;
	}
	
	@Override
	protected Meter getMeter() {
		return Meter.sdkRecordCreate;
	}
	
	@Override
	protected EntryEventDispatcher getEntryEventDispatcher() {
		return EntryEventDispatcher.POST;
	}

	@Override
	protected final void setProxyEntry() throws SubmitException {
		ProxyEntryUtil.setProxyEntry(this);
	}

	@Override
	protected final List<FileData> getOriginalAttachments() {
		return ImmutableList.of();
	}

	@Override
	protected NewContentEntryRecord createInitEntryRecord() {
		return new NewContentEntryRecord();
	}
	
	@Override
	protected EntryRecordProcessor.Result processRecord(NewContentEntryRecord record) {
		// Processing gets a copy of the context's default journal request rather than the default
		// itself.
		return Engine.processors.processArticleRecord(record, (JournalRequest_) ctx.getDefaultJournalRequest().copy());
	}
	
	@Override
	protected String debugDescription() {
		if (commentTarget != null) {
			return "new comment on " + commentTarget.getTractionId();
		}
		return super.debugDescription();
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected boolean setDefaultTitle(boolean forceUntitled) {
		// The superclass rule is tried first; only if it sets no title does a comment derive one
		// from its target, using the reply-subject key.
		if (super.setDefaultTitle(forceUntitled) == true) {
			return true;
		} else if (commentTarget != null && setDefaultTitleFromTarget(commentTarget.getEntryInfo()) == true) {
			return true;
		}
		return false;
	}

	protected boolean setDefaultTitleFromTarget(EntryInfo<?, ?, ?, ?, ?, ?, ?> targetEntryInfo) {
		return setDefaultTitleFromTarget(targetEntryInfo, "default_email_reply_subject");
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------
	protected final void setUsedTemplateId(TractionId fromTemplateId) {
		this.fromTemplateId = fromTemplateId;
	}
	
	@Override
	protected void addCustomRelationships(Writer writer) throws IOException {
		if (commentTarget != null) {
			Debug.edit.println("Using commentTargetId=", commentTarget);
			// For a target id X, this writes the block "this +:response:comments X", which links
			// the new entry into the target's comments relationship.
			RsExpressionUtil.writeInternalRsBlock("this +:response:comments " + commentTarget.getTractionId(), writer);
		}
	}
	
	/**
	 * Used for comments that arrive by email. forImport skips the email-comment permission check,
	 * while all other steps still run.
	 */
	protected final void initCommentTargetForIncomingEmail(TractionId_ id, boolean forImport) throws AuthenticationException, EntryOutOfRangeException {
		initCommentTarget(id, true, forImport);
	}
	
	private final void initCommentTargetNormal(TractionId_ id) throws AuthenticationException, EntryOutOfRangeException {
		initCommentTarget(id, false, false);
	}
	
	private final void initCommentTarget(TractionId_ id, boolean byEmail, boolean forImport) throws AuthenticationException, EntryOutOfRangeException {
		// A null id fails as a missing target; an id that names neither an entry nor an item fails
		// as an invalid condition.
		if (id == null) {
			throw SecurityExceptionUtil.genericNoTargetException();
		}
		if (id.isItem() == false && id.isEntry() == false) {
			throw SecurityExceptionUtil.customInvalidConditionException("Can't set comment target to " + id + " (not an entry or item ID).");
		}
		// Template check first, then read permission on the target, tested in the permission
		// moderation mode, before any entry data is loaded.
		checkNotATemplateX();
		getSecurityManager().checkReadX(id, PermissionsTestModerationMode.PERMISSION);
		// The EntryInfo is looked up by the fqid of the original id; a lookup that returns an
		// invalid EntryInfo is reported as no such entry.
		final long fqid = id.getOriginal().getFqid();
		final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine.meta.getEntryInfo(fqid, true);		//Get the EntryInfo for the fqid
		if (entryInfo.isValid() == false) {
			throw SecurityExceptionUtil.noSuchEntryException(id);
		}
		// commentTarget must be set before the steps below, because setDefaultTitle and the
		// permission checks read it.
		commentTarget = new CommentTarget(id, entryInfo);
		updateLinkByNameFlags(false, false);
		// If the target has never been published, publish on submit is turned off, so the comment
		// permission check that follows sees the reduced publish flag.
		if (entryInfo.hasPublishedVersion() == false) {
			shutOffPublishOnSubmit(PublishStateLockedReason.UNPUBLISHED_REPLY_TARGET);
		}
		if (byEmail == true) {
			if (forImport == false) {
				ctx.getSecurityManager().checkCommentEmailX(id, getProject(), publishOnSubmit());
			}
		} else {
			ctx.getSecurityManager().checkCommentX(id, getProject(), publishOnSubmit());
		}
		setDefaultTitle(false);
		EntryClass parentEntryClass = entryInfo.getEntryClass();
		// The parent's entry class is copied only if no class has been set explicitly and the
		// parent class asks comments to inherit it.
		if (entryClassSet == false && parentEntryClass.commentsInheritEntryClassByDefault() == true) {
			setEntryClass(parentEntryClass);
		}
		if (parentEntryClass.commentsInheritEntryTagsByDefault() == true) {
			// Tags are read from the target's title item, loaded through a copy of the default
			// journal request. Each system label is kept only when the user may reclassify with
			// its project, and the kept ids are passed to setEntryLabels.
			Entry entry = entryInfo.getEntry((JournalRequest_) ctx.getDefaultJournalRequest().copy());
			Item titleItem = entry.getTitleItem();
			List<TractionId> copyEntryTags = new ArrayList<>();
			LabelIterator titleSystemLabels = titleItem.getLabels().getSystem();
			while (titleSystemLabels.hasNext() == true) {
				LabelName ln = titleSystemLabels.next().getLabelName();
				//Only copy tags the user is allowed to reclassify with
				if (ctx.getSecurityManager().checkReclassifyQ(ln.getProject()) == true) {
					copyEntryTags.add(ln.getTractionId());
				}
			}
			setEntryLabels(copyEntryTags);
		}
	}
	
	private final void initCommentTarget(AbstractItem<?> targetItem, boolean byEmail) throws AuthenticationException {
		checkNotATemplateX();
		final TractionId_ id = targetItem.tractionId();
		// For an exact entry, meaning a specific version, the EntryInfo and entry are reloaded for
		// the parent id with the item removed, and class and tag inheritance then read that
		// reloaded entry. Otherwise the entry's own EntryInfo is used. A failed lookup becomes a
		// MessageException.
		AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry = (AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?>) targetItem.getEntry();
		final EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo;
		if (entry.isExact() == true) {
			try {
				entryInfo = Engine.meta.getEntryInfo(id.removeItem().getOriginal().getFqid(), true);		//Get the EntryInfo for the parent
			} catch (final EntryOutOfRangeException e) {
				throw new MessageException("Failed to load comment target.");
			}
			entry = entryInfo.getEntry((JournalRequest_) ctx.getDefaultJournalRequest().copy());
		} else {
			entryInfo = entry.getEntryInfo();
		}
		// The remaining steps mirror the id-based overload: set the target, turn publishing off
		// for an unpublished parent, check permission, set the default title, then inherit the
		// class and tags.
		commentTarget = new CommentTarget(id, entryInfo);
		updateLinkByNameFlags(false, false);
		if (entryInfo.hasPublishedVersion() == false) {
			shutOffPublishOnSubmit(PublishStateLockedReason.UNPUBLISHED_REPLY_TARGET);
		}
		if (byEmail == true) {
			ctx.getSecurityManager().checkCommentEmailX(id, getProject(), publishOnSubmit());
		} else {
			ctx.getSecurityManager().checkCommentX(id, getProject(), publishOnSubmit());
		}
		setDefaultTitle(false);
		EntryClass parentEntryClass = entryInfo.getEntryClass();
		if (entryClassSet == false && parentEntryClass.commentsInheritEntryClassByDefault() == true) {
			setEntryClass(parentEntryClass);
		}
		if (parentEntryClass.commentsInheritEntryTagsByDefault() == true) {
			Item titleItem = entry.getTitleItem();
			List<TractionId> copyEntryTags = new ArrayList<>();
			LabelIterator titleSystemLabels = titleItem.getLabels().getSystem();
			while (titleSystemLabels.hasNext() == true) {
				LabelName ln = titleSystemLabels.next().getLabelName();
				//Only copy tags the user is allowed to reclassify with
				if (ctx.getSecurityManager().checkReclassifyQ(ln.getProject()) == true) {
					copyEntryTags.add(ln.getTractionId());
				}
			}
			setEntryLabels(copyEntryTags);
		}
	}

	//---------------------------------------------------------------------------------------------------------------------------------
	private final TractionId getCurrentOwningEntryIdFromEntryLabels(String systemType) {
		// Null is returned when no label matches.
		return getEntryLabels().stream()
				.filter(entryId -> systemType.equals(entryId.getLabelName().getSystemType()))
				.findFirst()
				.orElse(null)
				;
	}
}
