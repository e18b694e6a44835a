/*
 * Represents an edit of an existing journal entry that is being prepared but not yet submitted. A
 * factory resolves the target through EditEntryLoader, and the constructor copies the target ids
 * and entry info, picks a journal request and a content format, then hands this object to
 * EditEntryLoader.loadEntry; the package-level setters setRendering, setOriginalAttachments and
 * setOriginalPageNames receive the loaded state. Renderings are cached per content format, so
 * switching format can reuse one. Once the user supplies content, the current rendering is dropped
 * and the edit counts as altered. During submission the base class calls back into
 * checkPermissions, the page-name validation hook and writeNameRSExpressions, and page names are
 * kept for both the edited version and the latest version.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewContentEntry.ContentFormat;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.PageNameUtil;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.event.EntryNotifier_;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

final public class NewEdit_ extends AbstractNewContentEntry_<ContentEntryEditRecord> implements NewEdit {
    private static final boolean ALLOW_SET_CUSTOM_ENTRY_TYPE_ON_EDIT_IF_NOT_SET = true;

  public
    static final NewEdit_ createInstance(final Context ctx, final User user, final TractionId target
            , final ContentFormat contentFormat, final boolean exactEntry) throws AuthenticationException {
        // Delegates with permission testing turned on, which is the normal path for a
        // user-initiated edit.
        return createInstance(ctx, user, target, contentFormat, exactEntry, true);
    }
  public
    static final NewEdit_ createInstance(final Context ctx, final User user, final TractionId target
            , final ContentFormat contentFormat, final boolean exactEntry, boolean testPermissions) throws AuthenticationException {
        EditTargetInfo updateTargetInfo;
        try {
            // A target outside the journal's range is reported as a missing entry, so callers get
            // the same security exception as for an entry that does not exist.
            updateTargetInfo = EditEntryLoader.getTargetEntryInfo(ctx, target, exactEntry, testPermissions);
        } catch(EntryOutOfRangeException eofre) {
            throw SecurityExceptionUtil.noSuchEntryException(target);
        }
        // The casts require the internal Context_ and User_ implementations; any other
        // implementation fails here with a ClassCastException.
        return new NewEdit_((Context_)ctx, (User_)user, updateTargetInfo, contentFormat, exactEntry);
    }

    /** Creates an edit checking read (and, for exact entries, read-history)
     *  permissions instead of edit permissions. */
    @Deprecated
  public
    static final NewEdit_ createEditForRead(final Context ctx, final User user, final TractionId target
            , final ContentFormat contentFormat, final boolean exactEntry) {
        try {
            // Read and read-history checks are done here by hand because createInstance is then
            // called with testPermissions false.
            ctx.getSecurityManager().checkReadX(target);
            if(exactEntry) {
                ctx.getSecurityManager().checkReadHistoryX(target);
            }
            return createInstance(ctx, user, target, contentFormat, exactEntry, /* testPermissions */ false);
        } catch(AuthenticationException e) {
            // This method declares no checked exceptions, so an authentication failure is wrapped
            // in a runtime exception.
            throw new TractionRuntimeException(e);
        }
    }

  public
    static final void writeRemoveAllNameRSExpressions(final List<PageName> pageNames, Writer w) throws IOException {
        // Writes one removepagename expression per name, in list order; a name that has nothing
        // removable writes nothing.
        for(PageName pn : pageNames) {
            writeRemoveNameRSExpression(pn, w);
        }
    }

    private static final void writeRemoveNameRSExpression(final PageName pn, Writer w) throws IOException {
        // The current name is preferred; for example, a name whose current name is "Plan" removes
        // "Plan" whatever its stored name is.
        String remName = pn.getCurrentName();
        if(remName == null) {
            // without a current name, only the "n/a" name is removed
            remName = pn.getName();
            // With no current name, only a stored name of exactly "n/a" is removed, and any other
            // stored name is skipped.
            if(!"n/a".equals(remName)) {
                remName = null;
            }
        }

        if(remName != null) {
            final Project p = pn.getProject();
            // A missing or invalid project is written as the "*" project.
            final String projName = p != null && p.isValid() ? p.getName() : "*";
            String nameExpr = RsExpressionUtil.getNameOperationExpression("removepagename"
                    , null, projName, pn.getDisplayName(), null);

            w.write(nameExpr);
            Debug.edit.println("Wrote Name Expression: ", nameExpr);
        }
    }

    /**
     * Cache of loaded renderings keyed by content format, filled by setRendering and read again
     * when setContentFormat switches back to a format already loaded.
     */
    private final Map<ContentFormat, EditRendering> renderings = new EnumMap<ContentFormat, EditRendering>(ContentFormat.class);
    private final boolean exactEntry;
    /**
     * Null when the content came from the user or nothing has been loaded yet; hasAlteredContent,
     * getItems and setContentFormat all branch on it.
     */
    private EditRendering currentRendering;

private NewEdit_(final Context_ ctx, final User_ user, final EditTargetInfo updateTargetInfo
        , final ContentFormat requestedContentFormat, final boolean exactEntry) {
    // The project is fixed to the target's project here, which is why setProject always throws.
    super(ctx, user, updateTargetInfo.targetId.project(), 1, false);

    // Records whether the target already has a custom entry type; if so, setCustomEntryType
    // refuses changes.
    hadCustomEntryType = !StringUtils.isBlank(updateTargetInfo.updateTargetMsg.getCustomEntryType());

    this.exactEntry = exactEntry;
    // An edit keeps the names it already has, so the base-class rule that at least one name must
    // be supplied is dropped.
    removeAtLeastOneNameRequirement(); // always true for edits

    targetId = updateTargetInfo.targetId;
    targetOriginalId = updateTargetInfo.targetOriginalId;
    updateTargetMsg = updateTargetInfo.updateTargetMsg;

    editingLatestPublishedHasLaterDrafts = updateTargetInfo.editingLatestPublishedHasLaterDrafts;

    boolean targetEntryIsTextOnly = updateTargetMsg.isTextOnly();
    // The journal request is chosen from the requested format and the text-only flag, and it is
    // kept in jreq for later content reloads.
    jreq = EditEntryLoader.getJournalRequestForEdit(ctx, requestedContentFormat, targetEntryIsTextOnly);

    // The format must be set before loadEntryContent, because setRendering caches the loaded
    // rendering under the current content format.
    initContentFormat(requestedContentFormat, targetEntryIsTextOnly);
    initFlags();
    loadEntryContent(/* contentOnly */ false);
} //NewEdit_()

private final void initContentFormat(final ContentFormat requestedContentFormat, boolean targetEntry2Text) {
    // Text-only entries are always edited as TEXT, whatever format was requested.
    if(targetEntry2Text) {
        Debug.edit.println("Ignoring requested edit mode and using textedit (for text-only entry).");
        initContentFormat(ContentFormat.TEXT); // (ignore the requested format)
    } else { // not text-only
        // default to text when no format is requested
        initContentFormat(requestedContentFormat != null ? requestedContentFormat : ContentFormat.TEXT);
    }
}

  @Override /* NewContentEntry */
    public final Target getActivityTarget() {
        // The activity target is built from the original id, so activity is recorded against the
        // entry as a whole rather than one version of it.
        return ctx.getSdkFactory().getTargetFactory().fromTractionId(targetOriginalId);
    }

  @Override /* NewContentEntry */
    public final Operation getActivityOperation() {
        return StandardOperation.ENTRY_EDIT;
    }

    /** NOTE: This will always result in an exception being thrown as you are not permitted to change
     *  the project of an edit operation. */
  @Override /* NewContentEntry */
    public final void setProject(final Project project) {
        throw new TractionRuntimeException("Can't set the space for an edit.");
    }

  @Override /* NewEdit */
    public final TractionId getTractionId() {
        return targetOriginalId;
    }

  @Override /* NewEdit */
    public final Entry getTarget() {
        // Each call asks for the entry again through a fresh, clean journal request.
        return updateTargetMsg.getEntry((JournalRequest_)ctx.createCleanJournalRequest());
    }

  @Override /* NewEdit */
    public final boolean isExact() {
        return exactEntry;
    }

  @Override /* NewContentEntry */
    public final void setContent(String content) {
        setContent(content, /* userSupplied */ true);
    }

    /**
     * Loaded renderings pass false so that currentRendering is kept; only user content clears it
     * and marks the edit as altered.
     */
    public final void setContent(String content, boolean userSupplied) {
        if(userSupplied) {
            currentRendering = null;
        }
        super.setContent(content);
    }

  @Override /* NewEdit */
    public final String getContent(ContentFormat contentFormat) {
        // this will have no effect if the requested format is the same as
        // the current format.
        setContentFormat(contentFormat);
        // The switch happens before the read, so the returned content is in the requested format
        // whenever setContentFormat could change it.
        return getContent();
    }

  @Override /* NewEdit */
    public final String getDescription() {
        // The edit description is stored in the raw entry properties under "edit_desc", alongside
        // the other loaded properties.
        return SimpleProperties.loadString(rawEntryProperties, "edit_desc");
    }

  @Override /* NewEdit */
    public final void setDescription(String desc) {
        SimpleProperties.saveString(rawEntryProperties, "edit_desc", desc);
    }

  @Override /* NewEdit */
    public final boolean isCurrent() {
        // The current version is being edited exactly when no specific version was asked for.
        return !exactEntry;
    }

    final boolean isJumpRev() {
        // True when a specific version is being edited, or when the latest published version is
        // edited while later drafts exist.
        return exactEntry || isCurrentPublishedWithLaterInvisibleDrafts();
    }

  @Override /* NewEdit */
    public final boolean isCurrentPublishedWithLaterInvisibleDrafts() {
        return editingLatestPublishedHasLaterDrafts;
    }

  @Override
    protected final void setCustomEntryType(final String customEntryType) {
        // The block applies only when the target had a custom type; setOriginalEntryClass
        // recomputes this flag.
        if(hadCustomEntryType) {
            throw new UnsupportedOperationException("Cannot change the custom entry type on an edit.");
        }
        super.setCustomEntryType(customEntryType);
    }

    private final List<String> submitNameWarningMessages = new ArrayList<String>();

  @Override
    public final List<String> getSubmissionWarningMessages() {
        // Base-class warnings come first, then page-name warnings, and the result is an immutable
        // snapshot.
        return ImmutableList.copyOf(Iterables.concat(super.getSubmissionWarningMessages(), submitNameWarningMessages));
    }

  @Override /* NewContentEntry */
    public final boolean isFromTemplate() {
        return false;
    }

  @Override /* NewContentEntry */
    public final TractionId getTemplateId() {
        return null;
    }

  @Override /* NewContentEntry */
    public final void setContentFormat(ContentFormat contentFormat) {
        // A null format is treated as TEXT.
        if(contentFormat == null) {
            contentFormat = ContentFormat.TEXT;
        }
        // User-supplied content is not converted; only the format setting changes.
        if(currentRendering == null) { // content has been supplied by the user (or not loaded yet)
            super.setContentFormat(contentFormat);
            return;
        }

        // content comes from a loaded rendering; a text-only target is always edited as TEXT
        if(!getContentFormat().equals(contentFormat) && !updateTargetMsg.isTextOnly()) {
            super.setContentFormat(contentFormat);
            if(renderings.containsKey(contentFormat)) {
                // A cached rendering is reused without a reload and is marked as not
                // user-supplied.
                setContent(renderings.get(contentFormat).getContent(), /* userSupplied */ false);
            } else {
                try {
                    // Only the content is reloaded here; a failure is logged and swallowed,
                    // leaving the previous content in place rather than failing the
                    // format change.
                    jreq.setRenderer(EditEntryLoader.getRendererNameForEdit(ctx, contentFormat, false));
                    loadEntryContent(/* contentOnly */ true);
                }
                catch(Exception e) {
                    Debug.logWarning(Debug.edit, e, "Unexpected exception in loadEntryContent");
                }
            }
        }
    }

  @Override /* NewContentEntry */
    protected final boolean canPublishNow() {
        // The original author is checked against the publish-own permission, and anyone else
        // against the general publish permission, both on the target's project.
        if(isOriginalAuthor()) { // relax checks for original author
            return ctx.getSecurityManager().checkPublishOwnQ(targetOriginalId.getProject());
        } else {
            return ctx.getSecurityManager().checkPublishQ(targetOriginalId.getProject());
        }
    }

    private final boolean isOriginalAuthor() {
        try {
            return ctx.getUser().getId() == Engine.meta.getAuthorId(targetOriginalId.getFqid());
        } catch (EntryOutOfRangeException eore) { // out of range entries do not have original authors
            return false;
        }
    }

    private final boolean hasExistingNames() {
        // True if the edited version has any name at all, whether editable or not.
        return !editVersionNamesEditable.isEmpty() || !editVersionNamesUneditable.isEmpty();
    }

    private final boolean hasUneditableNames() {
        return !editVersionNamesUneditable.isEmpty();
    }

    final void updateLinkByNameFlags() {
        // Passes the current name state of the edited version to the base-class flag update.
        updateLinkByNameFlags(hasExistingNames(), hasUneditableNames());
    }

    final GetPutProperty getOriginalProperties() {
        return rawEntryProperties;
    }

    final void setOriginalEntryClass(final EntryClass entryClass) {
        applyOriginalEntryClass(entryClass);
        // The custom-type flag is recomputed from the applied class, so it can unlock or lock
        // setCustomEntryType after construction.
        hadCustomEntryType = getEntryClass().getCustomEntryTypeName() != null;
    }

/// MAJOR functionality pieces ... load entry, rendering, and page names
    private final void loadEntryContent(boolean contentOnly) {
        EditEntryLoader.loadEntry(ctx, this, updateTargetMsg, jreq, contentOnly);
    }

    final void setRendering(final EditRendering rendering) {
        // The trimmed title is shown for editing, while editVersionTitle keeps the untrimmed
        // value; getLinkByNames trims it again before comparing.
        setTitle(rendering.getTitle().trim());
        setContent(rendering.getContent(), /* userSupplied */ false);
        setLabels(rendering.getTitleLabelNameStrings());
        editVersionTitle = rendering.getTitle();
        editVersionTitleNameString = rendering.getTitleName();
        // The rendering is cached under whatever format is current at this moment, which is why
        // the format is set before content is loaded.
        renderings.put(getContentFormat(), rendering);
        currentRendering = rendering;
    } //setRendering()

/// MAJOR functionality pieces ... attachments
    final void setOriginalAttachments(List<FileData> newAttachments, int nextAttach) {
        attachments.setOriginal(newAttachments, nextAttach);
    }

  @Override
    protected List<FileData> getOriginalAttachments() {
        return attachments.getOriginal();
    }

/// MAJOR functionality pieces ... page names
    String latestVersionTitle = null;
    /**
     * Title of the version being edited, compared against the new title in getLinkByNames.
     */
    String editVersionTitle = null;
    String editVersionTitleNameString;
    /**
     * Names of the version being edited decide hasExistingNames; the latest-version lists are the
     * ones removed when linking by name is off.
     */
    final List<PageName> editVersionNamesEditable = new ArrayList<PageName>();
    private final List<PageName> editVersionNamesUneditable = new ArrayList<PageName>();
    final List<PageName> latestVersionNamesEditable = new ArrayList<PageName>();
    private final List<PageName> latestVersionNamesUneditable = new ArrayList<PageName>();
    private boolean hadCustomEntryType;

    final String getEditVersionTitleName() {
        return editVersionTitleNameString;
    }

    final TractionId getEditVersionTargetId() {
        return targetId;
    }

    final void setOriginalPageNames(List<PageName> editVersionNamesEditable, List<PageName> editVersionNamesUneditable,
            List<PageName> latestVersionNamesEditable, List<PageName> latestVersionNamesUneditable,
            String latestVersionTitle) {
        // The lists are appended to rather than replaced, so a second call adds the names again.
        this.editVersionNamesEditable.addAll(editVersionNamesEditable);
        this.editVersionNamesUneditable.addAll(editVersionNamesUneditable);
        this.latestVersionNamesEditable.addAll(latestVersionNamesEditable);
        this.latestVersionNamesUneditable.addAll(latestVersionNamesUneditable);
        this.latestVersionTitle = latestVersionTitle;
    }

  @Override
    protected final boolean namingOperationIsAllowed(String opRSKeyword) {
        // Only adding, changing and removing page names are allowed on an edit.
        return "addpagename".equals(opRSKeyword)
                || "changepagename".equals(opRSKeyword)
                || "removepagename".equals(opRSKeyword)
                ;
    }

    /**
     * Filled during validation by EffectivePageNameStatesUtil and written out by
     * writeNameRSExpressions when linking by name is on.
     */
    final List<PageNameState> effectiveNameStates = new ArrayList<PageNameState>();

    // needed by template render code
    public final boolean latestVersionHasEditableName(String projName, String nameStr) {
        // Checks only the editable names of the latest version.
        return PageNameRevisionHandler.findMatchingPageName(latestVersionNamesEditable, projName, nameStr, true) != null;
    }

  @Override
    final protected void onSetAndValidatePageNames(ArrayList<PageNameState> incomingNameStates
            , boolean hasTitleName, boolean hasForwardLinkName, String fixedTitle ) {
        // A title name is added only when the incoming states have none.
        if(!hasTitleName) {
            ensureTitleName(fixedTitle, incomingNameStates);
        }

        setEffectivePageNameStates(incomingNameStates, fixedTitle);
    }

    private final void ensureTitleName( String fixedTitle, ArrayList<PageNameState>incomingNameStates ) {

        // Keep the incoming names as they are when the title name is unchanged, named
        // articles are not required and at least one name is present; otherwise add
        // the title as a name.
        if(
            StringUtils.equalsIgnoreCase(
                StringUtils.trim(editVersionTitleNameString),
                StringUtils.trim(fixedTitle))
       )
       {
            // For example, a stored title name " Plan " and a new title "plan" match after
            // trimming and ignoring case; if the space does not require named articles and some
            // name is present, nothing is added.
            if(!getProjectSettings().requiresNamedArticles()) {
                if(!incomingNameStates.isEmpty())
                     return;
            }
        }

        Debug.edit.println("Required title name for this entry being updated not found. Adding one.");
        // The new state uses id -1 and the edit's project, and it is flagged as a conflict when
        // the title is taken by another entry.
        PageNameState pns = new PageNameState(-1, fixedTitle, null /* original-currentName */
                , proj.getName(), false, true, !nameAvailable(proj, fixedTitle));
        incomingNameStates.add(pns);

        // A conflict is reported first; a blank title that is available gets the empty-name
        // message instead.
        if(!nameAvailable(proj, fixedTitle)) {
            addNameConflictMessage(getNameConflictMessage(pns, "addpagename", proj, true));
        } else if(StringUtils.isBlank(fixedTitle)) {
            addNameConflictMessage(getNameEmptyMessage(pns, "addpagename"));
        }
   }

    private final void setEffectivePageNameStates(ArrayList<PageNameState> incomingNameStates, String newTitle) {
        // Both lists are cleared first, so repeated validation does not pile up stale states or
        // warnings.
        effectiveNameStates.clear();
        submitNameWarningMessages.clear();
        EffectivePageNameStatesUtil.processValidatedForEdit(this, incomingNameStates, newTitle);
    }

  @Override /* PageNameClaimer */
    public final boolean nameAvailable(final Project p, final String name) {
        // A null project is looked up as -1, the global scope.
        final int pid = p != null ? p.getId() : -1;

        // A draft holder takes precedence; published names are checked only when no draft holds
        // the name.
        TractionId assignedID = Engine.atoms.getTractionIdForDraftName(pid, name);
        if(assignedID == null) {
            assignedID = Engine.atoms.getTractionIdForPublishedName(pid, name);
        }
        if(assignedID != null) {
            // Reduced to the original id so that a name held by any version of this entry matches
            // targetOriginalId.
            assignedID = assignedID.getOriginal();
        }

        Debug.sdk.println("NewEdit_.nameAvailable for [", p != null ? p : "(global)", " : ", name
               , "] assigned to: ", assignedID, " (editing some version of ", targetOriginalId, ")" );

        // N.B.: Even if the pagename is already assigned, it is available if it is
        // assigned to the entry being edited.
        return assignedID==null || assignedID.equals(targetOriginalId);
    }

    public final void addSubmitNameWarningMessage(String message) {
        submitNameWarningMessages.add(message);
    }

  @Override
    public final boolean getLinkByNames() {
        // If the base class already links by names, that decision stands.
        if(super.getLinkByNames()) {
            return true;
        }

        if(!mustBeNamedOnEdit()) {
            return false;
        }

        // For example, a stored title "Plan" against a new title whose page name is "Plan v2"
        // returns true; an unchanged title returns false.
        if(!StringUtils.trimToEmpty(editVersionTitle).equalsIgnoreCase(getTitleForEditVersionTitleNameComparison())) {
            return true;
        }

        return false;
    }

    private final boolean mustBeNamedOnEdit() {
        // entry class takes precedence over space
        if(getEntryClass().linkByNamesDisabledByDefault()) {
            return false;
        }
        return getProjectSettings().requiresNamedArticles();
    }

    private final String getTitleForEditVersionTitleNameComparison() {
        return PageNameUtil.getPageNameFromTitleHtml(getTitle());
    }

  @Override
    protected final Set<String> getAssociatedNotificationDocumentIds(final Entry justPosted) {
        // The entry is looked up by the posted entry's original id; if that lookup gives nothing,
        // no documents are notified.
        final Entry justUpdated = getEntry(justPosted.getOriginalId());
        if(justUpdated == null) {
            return Collections.emptySet();
        }

        final Item commentTarget = justUpdated.getCommentTarget();
        if(commentTarget == null) {
            return Collections.emptySet();
        } else {
            // Only the documents of the entry the updated entry comments on are notified.
            return getDocumentIdsForEntry(commentTarget.getEntry());
        }
    } //getAssociatedNotificationDocumentIds()

  @SuppressWarnings("deprecation")
  @Override
    protected final Stats.Counter getStatsCounter() {
        return Stats.edit;
    }

  @Override
    protected final Meter getMeter() {
        return Meter.sdkRecordEdit;
    }

  @Override /* InternalNewContentEntry */
    protected final ContentEntryEditRecord createInitEntryRecord() {
        return new ContentEntryEditRecord();
    }

  @Override /* InternalNewContentEntry */
    protected final EntryRecordProcessor.Result processRecord(ContentEntryEditRecord record) {
        // A copy of the default journal request is passed, so processing cannot change the shared
        // one.
        return Engine.processors.processEditRecord(record, (JournalRequest_)ctx.getDefaultJournalRequest().copy());
    }

  @Override /* InternalNewContentEntry */
    protected final EntryNotifier_ getEntryNotifier() {
        return EntryNotifier_.edit;
    }

  @Override /* InternalNewContentEntry */
    protected final TractionId getOriginalId() {
        return getTractionId();
    }

  @Override /* InternalNewContentEntry */
    protected final TractionId_ getUpdateTarget() {
        return targetOriginalId;
    }

  @Override
    protected final void checkPermissions() throws AuthenticationException, MessageException {
        // An exact edit checks the specific version id; otherwise permission is checked on the
        // original entry.
        if(exactEntry) {
            getSecurityManager().checkEditExactX(targetId);
        } else {
            getSecurityManager().checkEditX(targetOriginalId);
        }

        // must check whether we can actually edit entry according to policy (entry class)
        if(!getEntryClass().canEdit( ForwardingNewEdit.createReadOnlyInstance(this) )) {
            throw SecurityExceptionUtil.customInvalidConditionFriendlyException("You are not allowed to edit entries belonging to the "
                    + getEntryClass().getDisplayName() + " entry class.");
        }
    }

  @Override
    protected final void writeNameRSExpressions(Writer w) throws IOException, SubmitException {
        if(getLinkByNames()) {
            Debug.edit.println("Linking by name is turned on for this entry. Writing effective name expressions.");
            // Names are written from effectiveNameStates, so validation must have filled them
            // first.
            writeNameExpressionsForNameStates(w, effectiveNameStates);
        }
        else {
            Debug.edit.println("Linking by name SHUT off for this entry. Removing ALL names.");
            // Names are removed from the latest version, not the edited one, covering both
            // editable and uneditable lists.
            writeRemoveAllLatestNamesRSExpressions(w);
        }
    }

    private final void writeRemoveAllLatestNamesRSExpressions(Writer w) throws IOException {
        writeRemoveAllNameRSExpressions(latestVersionNamesEditable, w);
        writeRemoveAllNameRSExpressions(latestVersionNamesUneditable, w);
    }

    private final EntryInfo<?,?,?,?,?,?,?> updateTargetMsg;
    private final TractionId_ targetId, targetOriginalId;
    private final boolean editingLatestPublishedHasLaterDrafts;

    public final EntryInfo<?,?,?,?,?,?,?> getUpdateEntryInfo() {
        return updateTargetMsg;
    }

  @Override /* NewContentEntry */
    protected final void setProxyEntry() {
        // noop
    }

  @Override /* NewContentEntry */
    public final boolean isTemplate() {
        // Only type 17 is reported as a template.
        if(updateTargetMsg.getType() == 17) { // entry template type
            return true;
        } else {
            return false;
        }
    }

  @Override /* InternalNewContentEntry */
    protected final String debugDescription() {
        return "update to " + getOriginalId();
    }

  @Override
    public final boolean hasAlteredContent() {
        // Any user-supplied content counts as altered, even if it equals the loaded content.
        if(currentRendering == null) { // content was supplied by the user
            return true;
        }
        return false;
    }

    private final JournalRequest_ jreq;

  @Override
    public final Map<Integer, String> getItems() {
        if(currentRendering == null) {
            // Null when the user supplied content, since item data exists only for a loaded
            // rendering.
            return null;
        }
        return currentRendering.getItems();
    }

  @Override
    public final Entry getPreview(CJournalRequest jrequest) throws AuthenticationException {
        ContentEntryEditRecord record;
        try {
            record = createEntryRecord(true);
        } catch (SubmitException e) {
            // A failure to build the preview record is rethrown as a MessageException.
            throw new MessageException(e);
        }
        return Engine.journal.getSdkJournal().getPreview(jrequest, record, getPageNameStates());
    }
}
