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
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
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
import core.traction.journal.atom.User_;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.event.EntryNotifier_;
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

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

/**
 * Creates a new Entry to be created in Traction.
 * <p>
 * Instances of this class are not thread-safe; no synchronization is performed within this class.
 */
public class NewEntry_ extends AbstractNewContentEntry_<NewContentEntryRecord> implements NewEntry {

    // - - - - ENTRY INITIALIZATION - - - -

    private static final class CommentTarget {
        private final TractionId id;
        private final EntryInfo<?,?,?,?,?,?,?> entryInfo;

        /**
         * Holds the item a new comment replies to, together with the entry info it was resolved
         * against. Both fields are set once and never change.
         */
        private CommentTarget(TractionId id, EntryInfo<?,?,?,?,?,?,?> entryInfo) {
            this.id = id;
            this.entryInfo = entryInfo;
        }

        @Override
        public final boolean equals(Object other) {
            // Two targets are equal only when both the item id and the entry info match, so the
            // same id resolved against different entry info is a different target. hashCode uses
            // the same two fields to stay consistent with this.
            if (other instanceof CommentTarget otherTarget) {
                // entryInfo shouldn't be null, but the code is cleaner if we don't have
                // to check
                if (this.id.equals(otherTarget.id) &&
                        this.entryInfo.equals(otherTarget.entryInfo))
                    return true;
                else
                    return false;
            } else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            return Objects.hash(id, entryInfo);
        }

        @Override
        public final String toString() {
            return id + " (" + entryInfo + ")";
        }

        public final TractionId getTractionId() {
            return id;
        }

        /**
         * Each call loads the entry through a fresh clean journal request taken from the given
         * context, so the result reflects that context rather than any request held by this
         * object.
         */
        public final Entry getEntry(Context context) {
            return entryInfo.getEntry((JournalRequest_)context.createCleanJournalRequest());
        }

        public final Item getItem(Context context) {
            return getEntry(context).getItem(id);
        }

        public final EntryInfo<?,?,?,?,?,?,?> getEntryInfo() {
            return entryInfo;
        }

    }

    // Static factory methods.

    /**
     * Creates an Entry that will post a comment on a specific item.
     *
     * @param targetItem the Item to reply to
     * @param proj the Project to post to; may be a different Project than the parent item's Project
     * @throws AuthenticationException if the user does not have the necessary permissions for
     * commenting.
     */
    public static final NewEntry_ createNewCommentEntry(Item targetItem, Project proj)
            throws AuthenticationException {
        if (targetItem == null)
            throw SecurityExceptionUtil.genericNoTargetException();

        // The original id is used, so the permission check and the stored target both refer to the
        // original item rather than the id as it was passed in.
        TractionId targetItemId = targetItem.getTractionId().getOriginal();

        Context ctx = targetItem.getEntry().getContext();
        // The comment permission is checked against the entry, with the item part removed, before
        // anything is built, so an unauthorized caller never gets a NewEntry_ instance.
        ctx.getSecurityManager().checkCommentX(targetItemId.removeItem(), proj, false);

        NewEntry_ ret = new NewEntry_((Context_)ctx, (User_)ctx.getUser(), (Project_)proj,
                100, true);
        ret.initCommentTarget((AbstractItem)targetItem, false);

        return ret;
    }


    /**
     * Creates an Entry that will post a response on another entry.
     * <p>
     * The <code>NewEntry</code> will have all of its common fields initialized.
     *
     * @param targetId TractionId (Item TID) to post a comment on.
     * @param ctx the Context.
     * @param proj the project to post to.
     * @return an appropriately initialized NewEntry_.
     */
    public static final NewEntry_ createNewCommentEntry(TractionId targetId, Context ctx, Project proj)
            throws AuthenticationException {
        if (targetId == null)
            throw SecurityExceptionUtil.genericNoTargetException();

        // A cheap project-level check runs first. The full check at the end needs the publish
        // state, and that is known only after the target has been initialized.
        ctx.getSecurityManager().checkPostCommentX(targetId.getProject(), null);

        NewEntry_ ret = new NewEntry_((Context_)ctx, (User_)ctx.getUser(), (Project_)proj,
                100, true);

        // An out-of-range target is reported as a missing entry, in the same way as an invalid
        // entry info.
        try {
            ret.initCommentTargetNormal(targetId);
        }
        catch (EntryOutOfRangeException e) {
            throw SecurityExceptionUtil.noSuchEntryException(targetId);
        }
        // The check runs again after initialization, because initCommentTarget may have turned off
        // publish-on-submit for an unpublished target.
        ctx.getSecurityManager().checkCommentX(targetId, ret.getProject(), ret.getPublishOnSubmit());
        return ret;
    }

    /**
     * Creates a new entry which is not a comment, a reply, a template entry, etc. Rather,
     * NewEntry_ instances created by this method represent ordinary new Entries.
     * <p>
     * The <code>NewEntry</code> will have all of its common fields initialized.
     */
    public static final NewEntry_ createNewNormalEntry(Context ctx, Project proj)
            throws AuthenticationException {
        ctx.getSecurityManager().checkAuthorX(proj);
        NewEntry_ ret = new NewEntry_((Context_)ctx, (User_)ctx.getUser(), (Project_)proj,
                100, true);
        ret.initEntryStyle();
        return ret;
    }

    /**
     * Creates a new page in the specified project with the specified page name.
     * <p>
     * The <code>NewEntry</code> will have all of its common fields initialized.
     */
    public static final NewEntry_ createNewNamedPage(Context ctx, Project proj, PageName pageName) 
        throws AuthenticationException {
        // Reuses the normal-entry path, so the author permission check and entry style setup also
        // apply to named pages.
        NewEntry_ ret = createNewNormalEntry(ctx, proj);
        Project nameProject = pageName.getProject();
        // A page name with no project counts as global. In that case the state's second argument
        // is false and the title is left untouched.
        boolean isGlobal = nameProject==null;
        PageNameState nameState = new PageNameState(-1, pageName, !isGlobal, false);
        // The title is prefilled only when the name belongs to the same project the page is being
        // posted to.
        if (!isGlobal && Objects.equals(proj, nameProject)) {
            // Populate title with page name, to make it easier for the front-end caller:
            ret.setTitle(pageName.getCurrentName());
        }
        ret.setNameLinkData(true, Collections.singletonList(nameState), nameState);
        return ret;
    }



    /*** 
     * Creates a new normal entry just like {@link #createNewNormalEntry(Context, Project)}
     * but with the entry associated to a specified user, rather than the 
     * requesting user.
     * <p><b>Be warned</b> that this method does not provide security checks.
     *
     * @param ctx user Context used for submission
     * @param proj project to place new article in
     * @param user user to associate post with
     */
    public static final NewEntry_ createNewNormalEntryAsUser(Context ctx, Project proj, User user) {
        // Nothing is checked here, and the record is authored by the given user rather than by the
        // context's user.
        NewEntry_ ret = new NewEntry_((Context_)ctx, (User_)user, (Project_)proj,
                100, true);
        ret.initEntryStyle();
        return ret;
    }



    /**
     * Uses record type 17 instead of 100 and performs no permission check.
     */
    public static final NewEntry_ createNewTemplateEntry(Context ctx, Project proj) {
        NewEntry_ ret = new NewEntry_((Context_)ctx, (User_)ctx.getUser(), (Project_)proj,
                17, true);
        ret.initEntryStyle();
        return ret;
    }

    // the "in reply to" item, if any...

    private CommentTarget commentTarget;

    // id of the entry used to initialize this instance, if any...
    private TractionId fromTemplateId = null;



    // - - - - IMPLEMENTATION - - - -

    // constructor
    NewEntry_(Context_ ctx, User_ authingUser, Project_ proj, int recordType, boolean doInitFlags) {
        // The recordType value selects the kind of record; the factories pass 100 for ordinary
        // entries and comments and 17 for templates.
        super(ctx, authingUser, proj, recordType, doInitFlags);
    }

    /**
     * @throws AuthenticationException if the target cannot be read.
     */
    protected final void initCommentTargetNormal(TractionId id) 
            throws AuthenticationException, EntryOutOfRangeException {
        initCommentTarget(id, false, false);
    }

    /**
     * When forImport is true, the email comment permission check is skipped.
     */
    protected final void initCommentTargetForIncomingEmail(TractionId id, boolean forImport)
            throws AuthenticationException, EntryOutOfRangeException {
        initCommentTarget(id, true, forImport);
    }

    private final void initCommentTarget(TractionId id, boolean byEmail, boolean forImport)
            throws AuthenticationException,EntryOutOfRangeException {
        if (id == null)
            throw SecurityExceptionUtil.genericNoTargetException();

        // Templates cannot reply to anything, so this check runs before any target state is set.
        checkNotATemplateX();

        getSecurityManager().checkReadX(id, PermissionsTestModerationMode.PERMISSION);
        long fqid = id.getOriginal().getFqid();

        // Loads the entry info by the original fqid. An entry that exists but is not valid is
        // reported as a missing entry, just like an out-of-range one.
        EntryInfo<?,?,?,?,?,?,?> entryInfo = Engine.meta.getEntryInfo(fqid, true);
        if (!entryInfo.isValid()) {
            throw SecurityExceptionUtil.noSuchEntryException(id);
        }

        // The target is assigned before the publish and permission checks below, because
        // publishOnSubmit() and the title default both read it. If a check throws, the target is
        // left set on this instance.
        commentTarget = new CommentTarget(id, entryInfo);

        // The permission checks below run after publish-on-submit may have been shut off, so they
        // are evaluated against the publish state that will actually apply.
        updateLinkByNameFlags(false, false);
        
        // it's impossible to publish a comment on an unpublished entry
        if (!entryInfo.hasPublishedVersion()) {
            shutOffPublishOnSubmit(AbstractNewContentEntry_.PublishStateLockedReason.UNPUBLISHED_REPLY_TARGET);
        }

        if (byEmail) {
            // email imports skip the email comment check
            if (!forImport) {
                ctx.getSecurityManager().checkCommentEmailX(id, getProject(), publishOnSubmit());
            }
        }
        else {
            ctx.getSecurityManager().checkCommentX(id, getProject(), publishOnSubmit());
        }


        // Passing false means the title can be filled from the target, through
        // setDefaultTitleFromTarget, only if no earlier default applied.
        setDefaultTitle(false);
        EntryClass parentEntryClass = entryInfo.getEntryClass();
        // An entry class the caller set explicitly always takes precedence over the one inherited
        // from the parent.
        if (!entryClassSet && parentEntryClass.commentsInheritEntryClassByDefault()) {
            setEntryClass(parentEntryClass);
        }

        if (parentEntryClass.commentsInheritEntryTagsByDefault()) {
            // The entry is read through a copy of the default journal request, so the shared
            // request is not modified.
            Entry entry = entryInfo.getEntry((JournalRequest_)ctx.getDefaultJournalRequest().copy());
            Item titleItem = entry.getTitleItem();

            List<TractionId> copyEntryTags = new ArrayList<>();
            LabelIterator titleSystemLabels = titleItem.getLabels().getSystem();
            while (titleSystemLabels.hasNext()) {
                LabelName ln = titleSystemLabels.next().getLabelName();
                // Only system labels on the parent's title item whose project the user may
                // reclassify are copied. Any others are silently dropped.
                if (ctx.getSecurityManager().checkReclassifyQ(ln.getProject())) {
                    copyEntryTags.add(ln.getTractionId());
                }
            }
            // This replaces the entry labels with the filtered list, which may be empty.
            setEntryLabels(copyEntryTags);
        }
    }

    /**
     * Sets the comment target from an already loaded item; an exact target entry is
     * replaced by its non-exact entry.
     */
    private final void initCommentTarget(AbstractItem<?> targetItem, boolean byEmail) throws 
        AuthenticationException {
        checkNotATemplateX();
        TractionId id = targetItem.getTractionId();
        // An exact entry points to one specific version. It is swapped for the current entry info
        // of the same entry, with the item part removed, so that the target follows the entry and
        // not that one version.
        AbstractEntry<?,?,?,?,?,?,?,?> entry = (AbstractEntry<?,?,?,?,?,?,?,?>)targetItem.getEntry();
        EntryInfo<?,?,?,?,?,?,?> entryInfo;
        if (entry.isExact()) {
            // replace with non-exact:
            try {
                entryInfo = Engine.meta.getEntryInfo(
                        id.removeItem().getOriginal().getFqid(), true);
            } catch (EntryOutOfRangeException e) {
                // In this overload, an out-of-range target becomes a MessageException instead of a
                // missing-entry error.
                throw new MessageException("Failed to load comment target.");
            }
            entry = entryInfo.getEntry((JournalRequest_)ctx.getDefaultJournalRequest().copy());
        } else {
            entryInfo = entry.getEntryInfo();
        }

        // The stored id is the item's own id, not the original id used by the TractionId overload.
        commentTarget = new CommentTarget(id, entryInfo);

        updateLinkByNameFlags(false, false);
        // it's impossible to publish a comment on an unpublished entry
        if (!entryInfo.hasPublishedVersion()) {
            shutOffPublishOnSubmit(AbstractNewContentEntry_.PublishStateLockedReason.UNPUBLISHED_REPLY_TARGET);
        }

        // Unlike the id-based overload, the email comment check here is never skipped.
        if (byEmail) {
            ctx.getSecurityManager().checkCommentEmailX(id, getProject(), publishOnSubmit());
        }
        else {
            ctx.getSecurityManager().checkCommentX(id, getProject(), publishOnSubmit());
        }


        setDefaultTitle(false);
        EntryClass parentEntryClass = entryInfo.getEntryClass();
        if (!entryClassSet && parentEntryClass.commentsInheritEntryClassByDefault())
            setEntryClass(parentEntryClass);

        if (parentEntryClass.commentsInheritEntryTagsByDefault()) {
            Item titleItem = entry.getTitleItem();

            List<TractionId> copyEntryTags = new ArrayList<>();
            LabelIterator titleSystemLabels = titleItem.getLabels().getSystem();
            while (titleSystemLabels.hasNext()) {
                LabelName ln = titleSystemLabels.next().getLabelName();
                if (ctx.getSecurityManager().checkReclassifyQ(ln.getProject())) {
                    copyEntryTags.add(ln.getTractionId());
                }
            }
            setEntryLabels(copyEntryTags);
        }
    }

    @Override
    public Target getActivityTarget() {
        if (isComment()) {
            // The activity target is built from the reply target together with the project being
            // posted to, which can be different from the target's own project.
            return ctx.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(commentTarget.getTractionId(), proj);
        } else {
            return null;
        }
    }

    @Override
    public Operation getActivityOperation() {
        if (isComment()) {
            return StandardOperation.ENTRY_REPLY;
        } else {
            return null;
        }
    }

    @Override
    public final boolean hasCommentTarget() {
        if (commentTarget==null) return false;
        return true;
    }

    @Override
    public final TractionId getCommentTargetId() {
        if (commentTarget==null) return null;
        return commentTarget.getTractionId();
    }

    @Override
    public final Item getCommentTarget() {
        if (commentTarget==null) return null;
        return commentTarget.getItem(ctx);
    }


    @Override
    protected final boolean isComment() {
        if (commentTarget==null) return false;
        return true;
    }

    @Override
    public final boolean isFromTemplate() {
        if (fromTemplateId==null) return false;
        return true;
    }

    @Override
    public final TractionId getTemplateId() {
        return fromTemplateId;
    }


    @Override
    public final Entry getPreview(CJournalRequest jrequest) throws AuthenticationException {
        NewContentEntryRecord record;
        try {
            // Passing true builds the record for previewing. A SubmitException from building it is
            // rethrown unchecked as a MessageException.
            record = createEntryRecord(true);
        } catch (SubmitException ce) {
            throw new MessageException(ce);
        }

        return Engine.journal.getSdkJournal().getPreview(jrequest, record, getPageNameStates());
    }


    @Override
    public final void setNewAttachments(List<? extends TempFile> newAttachments) {
        attachments.setNewAttachments(newAttachments);
    }


    /**
     * Throws an AuthenticationException if the user isn't allowed to post 
     * new entries or comment on specific targets in the NewEntry's Project
     * depending on whether the NewEntry has a comment target.
     */
    public final void checkBaseAuthorPermissionX() throws AuthenticationException {
        if (commentTarget!=null) {
            getSecurityManager().checkCommentX(commentTarget.getTractionId(), proj, publishOnSubmit());
        }
        else {
            getSecurityManager().checkAuthorX(proj);
        }

    }

    /***
     * Throws an AuthenticationException if the entry class doesn't allow the user
     * to author this entry.
     */
    public final void checkEntryClassAuthorPermissionX() throws AuthenticationException {
        if (commentTarget!=null) {
            // Both branches run the same test and differ only in the error message. The entry
            // class receives a read-only view of this entry, so it cannot change the entry.
            if (!getEntryClass().canAuthor(ForwardingNewEntry.createReadOnlyInstance(this))) {
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
                        "You are not allowed to create comments or replies using the " + getEntryClass().getDisplayName() + " entry class.");
            }
        } else {
            if (!getEntryClass().canAuthor(ForwardingNewEntry.createReadOnlyInstance(this))) {
                throw SecurityExceptionUtil.customInvalidConditionFriendlyException(
                        "You are not allowed to create new entries using the " + getEntryClass().getDisplayName() + " entry class.");
            }
        }
    }

    @Override
    protected void checkPermissions() throws AuthenticationException {
        // The base permission is checked before the entry-class permission, so a user who cannot
        // post or comment at all gets that error first.
        checkBaseAuthorPermissionX();

        checkEntryClassAuthorPermissionX();

        // a possible proxy entry also requires read access to the project
        if (Proxy.mightHaveProxyDefinition(ProxyEntryUtil.getProxyProperties(this))) {
            getSecurityManager().checkReadX(proj);
        }
    }

    @Override
    protected Set<String> getAssociatedNotificationDocumentIds(Entry justPosted) {
        Set<String> ret;
        // The target is read from the posted entry, not from this builder. A non-comment has no
        // associated documents beyond what the caller adds.
        Item target = justPosted.getCommentTarget();
        if (target==null) {
            ret = Collections.emptySet();
        }
        else {
            ret = getDocumentIdsForEntry(target.getEntry());
        }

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
    protected EntryNotifier_ getEntryNotifier() {
        return EntryNotifier_.post;
    }

    @Override
    protected final void setProxyEntry() throws SubmitException {
        ProxyEntryUtil.setProxyEntry(this);
    }

    @Override
    protected final List<FileData> getOriginalAttachments() {
        //no original entry to get attachments from:
        return ImmutableList.of();
    }

    @Override
    protected NewContentEntryRecord createInitEntryRecord() {
        return new NewContentEntryRecord();
    }

    @Override
    protected EntryRecordProcessor.Result processRecord(NewContentEntryRecord record) {
        return Engine.processors.processArticleRecord(record, (JournalRequest_)ctx.getDefaultJournalRequest().copy());
    }

    @Override
    protected String debugDescription() {
        if (commentTarget!=null) {
            return "new comment on "+commentTarget.getTractionId();
        }
        else {
            return super.debugDescription();
        }
    }

    @Override
    protected boolean setDefaultTitle(boolean forceUntitled) {

        // The superclass defaults take precedence. The target's title is tried only when none of
        // them applied.
        if (super.setDefaultTitle(forceUntitled)) return true;

        if (commentTarget!=null) {
            if (setDefaultTitleFromTarget(commentTarget.getEntryInfo())) return true;
        }

        return false;
    }

    protected boolean setDefaultTitleFromTarget(EntryInfo<?,?,?,?,?,?,?> targetEntryInfo) {
        // The target title is turned into a subject using the "default_email_reply_subject" key.
        return setDefaultTitleFromTarget(targetEntryInfo, "default_email_reply_subject");
    }

    /**
     * Notify this entry that it has been instantiated from a specific template.
     */
    protected final void setUsedTemplateId(TractionId fromTemplateId) {
        this.fromTemplateId = fromTemplateId;
    }

    @Override
    protected void addCustomRelationships(Writer writer) throws IOException {
        if (commentTarget!=null) {
            Debug.edit.println("Using commentTargetId=", commentTarget);
            // The reply relationship is written as a "comments" block that names the target item
            // id.
            RsExpressionUtil.writeInternalRsBlockForRelationship(writer, "comments", commentTarget.getTractionId());
        }
    }
}
