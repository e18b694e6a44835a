package core.traction.sdk.edit;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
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
import core.traction.journal.record.ContentEntryEditRecord;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.event.EntryEventDispatcher;
import core.traction.sdk.security.PermissionsTestModerationMode;
import core.traction.sdk.util.SecurityExceptionUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

/**
 * An entry record describing an entry edit, created using NewEditEntry.
 * 
 */
public final class NewEdit_ extends AbstractNewNormalContentEntry_<ContentEntryEditRecord> implements NewEdit {
	////////
	//
	// CONSTANTS / ENUMS
	//
	////////

	//Can set custom entry type on an existing entry if not set. 
	//Basically allows changing of the entry class type.
	private static final boolean ALLOW_SET_CUSTOM_ENTRY_TYPE_ON_EDIT_IF_NOT_SET= true;

	////////
	//
	// STATICS
	//
	//////////

	public static final NewEdit_ createInstance(Context_ ctx, TractionId target, NewContentEntry.ContentFormat contentFormat, boolean exactEntry, UUID draftId) throws AuthenticationException {
		return createInstance(ctx, target, contentFormat, draftId, exactEntry, true);
	}

	/**
	 * Resolves the edit target before construction; an out-of-range entry is reported as a
	 * no-such-entry security error instead of leaking the range failure.
	 */
	public static final NewEdit_ createInstance(Context_ ctx, TractionId target, NewContentEntry.ContentFormat contentFormat, UUID draftId, boolean exactEntry, boolean testPermissions) throws AuthenticationException {
		EditTargetInfo  updateTargetInfo;
		try{
			updateTargetInfo = EditEntryLoader.getTargetEntryInfo(ctx, target, exactEntry, testPermissions);
		}catch(EntryOutOfRangeException eore){
			throw SecurityExceptionUtil.noSuchEntryException(target);
		}
		
		//Now create the NewEdit.
		return new NewEdit_(ctx,  updateTargetInfo, contentFormat, draftId, exactEntry);
	}

	@Deprecated
	public static final NewEdit_ createEditForRead(Context_ ctx, TractionId target, NewContentEntry.ContentFormat contentFormat, boolean exactEntry)
	{
		try {
			// Read access is checked here because the permission test inside createInstance is
			// turned off for this path; only read rights are required, not edit rights.
			ctx.security().checkReadX(target, PermissionsTestModerationMode.PERMISSION);
			
			// Opening a specific historical version additionally requires permission to read
			// history.
			if(exactEntry)
				ctx.getSecurityManager().checkReadHistoryX(target);
			
			// Passes a null draft id and skips the edit permission test, so the result is only for
			// reading an entry's edit form.
			return createInstance(ctx, target, contentFormat, null, exactEntry, false);
		} catch (AuthenticationException e) {
			// Wraps the checked authentication failure so callers of this method need not declare
			// it.
			throw new TractionRuntimeException(e);
		}
	}

	public static final void writeRemoveAllNameRSExpressions(List<PageName> pageNames, Writer w) throws IOException {
		for(PageName pn : pageNames)
			writeRemoveNameRSExpression(pn,w);

	}

	/**
	 * Writes a removal expression only for a name currently assigned; a name with no current name
	 * is skipped unless its name is exactly "n/a".
	 */
	private static final void writeRemoveNameRSExpression(PageName pn, Writer w) throws IOException {
		String remName = pn.getCurrentName();
		if(remName == null){
			remName = pn.getName();
			if(!"n/a".equals(remName))
				remName = null;
		}

		if(remName != null){
			Project p = pn.getProject();
			// An absent or invalid project is written as "*" in the expression.
			String projName = (p == null || !p.isValid()) ? "*" : p.getName();
			
			String  nameExpr = RsExpressionUtil.getNameOperationRsExpression("removepagename" ,null, projName,pn.getDisplayName(),null);
			w.write(nameExpr);
			Debug.edit.println("Wrote Name Expression: " , nameExpr);
		}
	}

	////////
	//
	// NESTED TYPES
	//
	////////
	
	private final class TempEditPersonalDraft extends AbstractNewNormalContentEntry_<ContentEntryEditRecord>.TempPersonalDraft{
		@Override
		public final boolean isEdit() {
			return true;
		}

		@Override
		public final TractionId getEditTargetId() {
			return NewEdit_.this.getUpdateTarget();
		}
	}
	
	////////
	//
	// INSTANCE VARS
	//
	//////////
	
	private final EntryInfo<?,?,?,?,?,?,?> updateTargetMsg;
	private final TractionId_ targetId;
	private final TractionId_ targetOriginalId;
	private final boolean editingLatestPublishedHasLaterDrafts;
	private final JournalRequest_ jreq;

	private final java.util.Map<NewContentEntry.ContentFormat, EditRendering>
	renderings = new java.util.EnumMap<NewContentEntry.ContentFormat, EditRendering>(NewContentEntry.ContentFormat.class);

	private final boolean exactEntry;

	private EditRendering currentRendering;

	String latestVersionTitle = null;

	String editVersionTitle = null;

	String editVersionTitleNameString;	//Should be TitleName or computed, if latestVersionNamesEditable has one.

	//Assigned/unassigned names on the version we're editing (used for listing on edit screen only for now...)
	final List<PageName> editVersionNamesEditable = new ArrayList<PageName>();

	private final List<PageName> editVersionNamesUneditable = new ArrayList<PageName>();

	//Assigned/unassigned names on the latest version (used for deciding what to remove when shifting the shiftable and all unshiftable names)
	final List<PageName> latestVersionNamesEditable = new ArrayList<PageName>();

	private final List<PageName> latestVersionNamesUneditable = new ArrayList<PageName>();

	final List<PageNameState> effectiveNameStates = new ArrayList<PageNameState>();

	private final List<String> submitNameWarningMessages = new ArrayList<String>();

	// Controls default entry type handling. See ALLOW_SET_CUSTOM_ENTRY_TYPE_ON_EDIT_IF_NOT_SET.
	private boolean hadCustomEntryType;

	////////
	//
	// CONSTRUCTORS
	//
	//////////

	private NewEdit_(Context_ ctx,  EditTargetInfo updateTargetInfo, NewContentEntry.ContentFormat requestedContentFormat, UUID draftId, boolean exactEntry){
		// The space is taken from the target's id, and setProject always throws, so an edit can
		// never move an entry to another space.
		super(ctx,updateTargetInfo.targetId.project(),1,false, draftId);
		
		// The flag is true when the target has a custom entry type; setCustomEntryType throws
		// while it is true, and setOriginalEntryClass recomputes it later.
		hadCustomEntryType = !StringUtils.isBlank(updateTargetInfo.updateTargetMsg.getCustomEntryType());
		
		// When exactEntry is true the edit targets that exact version and checkPermissions uses
		// the exact-edit check; otherwise it edits the current entry.
		this.exactEntry = exactEntry;
		//if exactEntry==true, we already know the user has permission to edit history. 
		//  if exactEntry==false, we do NOT check it. thus essentially: it's not a history edit.

		removeAtLeastOneNameRequirement();

		

		targetId = updateTargetInfo.targetId;
		targetOriginalId = updateTargetInfo.targetOriginalId;
		updateTargetMsg = updateTargetInfo.updateTargetMsg;
		editingLatestPublishedHasLaterDrafts = updateTargetInfo.editingLatestPublishedHasLaterDrafts;
		boolean targetEntryIsTextOnly = updateTargetMsg.isTextOnly();
		// The journal request depends on whether the target is text-only, so it must be built
		// before the content is loaded.
		this.jreq = EditEntryLoader.getJournalRequestForEdit(ctx, requestedContentFormat, targetEntryIsTextOnly);

		//Set the content format (it may affect loaded content and/or renderings if text-only)
		initContentFormat(requestedContentFormat, targetEntryIsTextOnly);

		
		// Flags are initialised before loading, because loading may set renderings and names that
		// read them.
		initFlags();
		
		// Loads everything (title, content, labels, names, attachments); later format switches
		// reload content only.
		loadEntryContent(false);

	}

	////////
	//
	// IMPLEMENTATION
	//
	//////////


	private final void initContentFormat(NewContentEntry.ContentFormat requestedContentFormat, boolean targetEntryIsTextOnly){
		// Text-only entries always edit as TEXT, whatever format was requested; otherwise a null
		// request defaults to TEXT.
		if(targetEntryIsTextOnly){
			Debug.edit.println("Ignoring requested edit mode and using textedit (for text-only entry).");
			initContentFormat(NewContentEntry.ContentFormat.TEXT);
		}else{
			if(requestedContentFormat == null)
				requestedContentFormat = NewContentEntry.ContentFormat.TEXT;
			initContentFormat(requestedContentFormat);
		}
	}

	@Override
	public final Target getActivityTarget(){
		// Activity is reported against the original entry id, not the specific version being
		// edited.
		return ctx.getSdkFactory().getTargetFactory().fromTractionId(targetOriginalId);
	}

	@Override
	public final Operation getActivityOperation(){
		return StandardOperation.ENTRY_EDIT;
	}

	@Override
	public final void setProject(Project project){
		throw new TractionRuntimeException("Can't set the space for an edit.");
	}

	@Override
	public final TractionId getTractionId() {
		return targetOriginalId;
	}

	@Override
	public final Entry getTarget() {
		// A clean journal request is used so the target entry is read independently of this
		// context's default request.
		return updateTargetMsg.getEntry((JournalRequest_)ctx.createCleanJournalRequest());
	}

	@Override
	public final boolean isExact(){
		return exactEntry;
	}

	@Override
	public final void setContent(String content) {
		setContent(content, true);
	}

	/**
	 * userSupplied=true clears the current rendering, marking the content as altered;
	 * hasAlteredContent and getItems depend on that.
	 */
	public final void setContent(String content, boolean userSupplied){
		if(userSupplied)
			currentRendering = null;
		super.setContent(content);

	}

	@Override
	public final String getContent(NewContentEntry.ContentFormat contentFormat) {
		// Switching format may re-render or reload content, so getContent returns content in the
		// requested format.
		setContentFormat(contentFormat);
		return getContent();
	}

	@Override
	public final String getDescription() {
		return SimpleProperties.loadString(rawEntryProperties,"edit_desc");
	}

	@Override
	public final void setDescription(String desc) {
		SimpleProperties.saveString(rawEntryProperties, "edit_desc", desc);
	}

	@Override
	public final boolean isCurrent() {
		return !exactEntry;
	}

	@Override
	public final boolean isCurrentPublishedWithLaterInvisibleDrafts(){
		return editingLatestPublishedHasLaterDrafts;
	}



	@Override
	protected final void setCustomEntryType(String customEntryType){
		// Throws whenever the target had a custom entry type recorded at load time.
		if(hadCustomEntryType)	
			throw new UnsupportedOperationException("Cannot change the custom entry type on an edit.");
		
		super.setCustomEntryType(customEntryType);
	}

	@Override
	public final List<String> getSubmissionWarningMessages() {
		// Returns a new immutable list joining the base warnings and the name warnings; later
		// changes to either are not reflected.
		return ImmutableList.copyOf(Iterables.concat(super.getSubmissionWarningMessages(),submitNameWarningMessages));
	}


	@Override
	public final boolean isFromTemplate() {
		return false;
	}

	@Override
	public final TractionId getTemplateId() {
		return null;
	}

	////////
	//
	// Edit-Specific Methods
	//
	////////

	@Override
	public final void setContentFormat(NewContentEntry.ContentFormat contentFormat){
		if(contentFormat == null)
			contentFormat = NewContentEntry.ContentFormat.TEXT;

		// With no rendering (content edited by the user) only the format is changed; the user's
		// text is kept.
		if(currentRendering == null)
			super.setContentFormat(contentFormat); //easy
		else{
			// Re-rendering in the same format would lose rendering state such as expanded blocks.
			// A text-only target is always edited as TEXT (see initContentFormat).
			if( getContentFormat().equals(contentFormat) || updateTargetMsg.isTextOnly() )
				return; //do nothing. if we re-render, statechanges(e.g. expandedBlocks) will be lost.

			super.setContentFormat(contentFormat);

			//If we already have a rendering for the requested format, use it.
			if(renderings.containsKey(contentFormat))
				setContent( renderings.get(contentFormat).getContent(), false); //use given rendering
			else
				try{
					// Reload failures are logged and swallowed, leaving the previous content in
					// place.
					jreq.setRenderer(EditEntryLoader.getRendererNameForEdit(ctx, contentFormat, false));
					loadEntryContent(true);
				}catch(Exception e){
					Debug.logWarning(Debug.edit, e, "Unexpected exception in loadEntryContent");
				}

		}
	}

	@Override
	public final boolean nameAvailable(Project p, String name){
		// A null project is looked up as id -1.
		int pid = p != null ? p.getId(): -1;
		TractionId assignedID = Engine.atoms.getTractionIdForDraftName(pid, name);

		// Draft assignments take priority; published assignments are only checked when no draft
		// holds the name.
		if(assignedID == null) //if there are no assigned drafts, still need to check published.
			assignedID = Engine.atoms.getTractionIdForPublishedName(pid, name);

		// Ids are compared as originals, so a name held by any version of the entry being edited
		// counts as available.
		if(assignedID != null)
			assignedID = assignedID.getOriginal();

		//Okay if name is unassigned, or assigned to some version of the entry being edited.
		Debug.sdk.println("NewEdit_.nameAvailable for [",p!=null?p:"(global)"," : ", name, "] assigned to: ", assignedID, " (editing some version of ",targetOriginalId,")" );
		return assignedID == null || assignedID.equals(targetOriginalId);
	}

	public final boolean latestVersionHasEditableName(String projName, String nameStr) {
		//Draftness doesn't matter here, but it should always match in practice.
		if( PageNameRevisionHandler.findMatchingPageName(latestVersionNamesEditable, projName, nameStr, true) == null)
			return false;
		else
			return true;
	}

	@Override
	protected final boolean canPublishNow() {
		// Authors need only publish-own rights; others need general publish rights.
		if(isOriginalAuthor())
			return ctx.getSecurityManager().checkPublishOwnQ(targetOriginalId.getProject());
		else
			return ctx.getSecurityManager().checkPublishQ(targetOriginalId.getProject());
	}

	@Override
	protected final boolean namingOperationIsAllowed(String opRSKeyword) {
		// Edits may add, change or remove names; any other naming operation is refused.
		return "addpagename".equals(opRSKeyword) || "changepagename".equals(opRSKeyword) || "removepagename".equals(opRSKeyword);
	}

	@Override
	protected final void onSetAndValidatePageNames(ArrayList<PageNameState> incomingNameStates, boolean hasTitleName, boolean hasForwardLinkName, String fixedTitle){
		//There MUST be a name for the title.
		if(!hasTitleName)
			ensureTitleName(fixedTitle, incomingNameStates);

		setEffectivePageNameStates(incomingNameStates, fixedTitle);

	}

	final boolean isJumpRev(){
		// An exact-version edit or an edit of a published version that has later drafts does not
		// follow the latest revision.
		return exactEntry || editingLatestPublishedHasLaterDrafts;
	}

	final void updateLinkByNameFlags(){
		updateLinkByNameFlags(hasExistingNames(), hasUneditableNames() );
	}

	final GetPutProperty getOriginalProperties() {
		return rawEntryProperties;
	}

	final void setOriginalEntryClass(EntryClass entryClass)
	{
		applyOriginalEntryClass(entryClass);
		
		// Recomputed from the loaded entry class, replacing the value set in the constructor.
		hadCustomEntryType = getEntryClass().getCustomEntryTypeName() != null; 
	}

	//Uses a rendering template to set the edit fields.
	final void setRendering(EditRendering rendering){
		// The title is trimmed for editing, while the untrimmed title is kept for comparison in
		// getLinkByNames.
		setTitle( rendering.getTitle().trim() );
		// Passing false keeps this rendering as current, so the content counts as unaltered.
		setContent( rendering.getContent(), false );//not user-edited, skip null rendering
		setLabels( rendering.getTitleLabelNameStrings() );
		editVersionTitle = rendering.getTitle();
		editVersionTitleNameString = rendering.getTitleName();
		// Cached under the format that is current when the rendering is applied.
		renderings.put( getContentFormat(), rendering);
		currentRendering = rendering;

	}

	final void setOriginalAttachments(List<FileData> newAttachments, int nextAttach){
		attachments.setOriginal(newAttachments, nextAttach);
	}

	final String getEditVersionTitleName(){
		return editVersionTitleNameString;
	}
	
	final TractionId getEditVersionTargetId() {
		return targetId;
	}

	/**
	 * Lists are appended, not replaced; calling this twice would duplicate names.
	 */
	final void setOriginalPageNames(List<PageName> editVersionNamesEditable, List<PageName> editVersionNamesUneditable, List<PageName> latestVersionNamesEditable, List<PageName> latestVersionNamesUneditable, String latestVersionTitle) {
		this.editVersionNamesEditable.addAll(editVersionNamesEditable);
		this.editVersionNamesUneditable.addAll(editVersionNamesUneditable);
		this.latestVersionNamesEditable.addAll(latestVersionNamesEditable);
		this.latestVersionNamesUneditable.addAll(latestVersionNamesUneditable);
		this.latestVersionTitle = latestVersionTitle;
	}




	private final void loadEntryContent(boolean contentOnly){
		EditEntryLoader.loadEntry(ctx, this, updateTargetMsg, jreq, contentOnly);
	}

	//semi expensive
	private final boolean isOriginalAuthor(){
		try{
			// Compared by user id; an entry outside the range is treated as not authored by this
			// user.
			return ctx.getUser().getId() == Engine.meta.getAuthorId(targetOriginalId.getFqid());
		}catch(EntryOutOfRangeException eore){
			return false;
		}
	}

	private final boolean hasExistingNames(){
		return !editVersionNamesEditable.isEmpty() || !editVersionNamesUneditable.isEmpty();
	}

	private final boolean hasUneditableNames(){
		return !editVersionNamesUneditable.isEmpty();
	}


	private final void ensureTitleName(String fixedTitle, ArrayList<PageNameState> incomingNameStates){
		// The existing title name is kept only when it matches the new title case-insensitively
		// after trimming, the project does not require named articles, and other names were
		// submitted.
		if( Strings.CI.equals(StringUtils.trim(editVersionTitleNameString), StringUtils.trim(fixedTitle))
				&& !getProjectSettings().requiresNamedArticles() 
				&& !incomingNameStates.isEmpty())
			return;

		Debug.edit.println("Required title name for this entry being updated not found. Adding one.");
		//Create a page name state for the title.
		PageNameState pns = new PageNameState( -1, fixedTitle, null, proj.getName(), false, true, !nameAvailable(proj, fixedTitle));
		incomingNameStates.add( pns );
		//Also set as a name conflict so the user is made aware of it.

		if(!nameAvailable(proj, fixedTitle))
			addNameConflictMessage( getNameConflictMessage(pns, "addpagename", proj,true));
		else if(StringUtils.isBlank(fixedTitle))
			addNameConflictMessage( getNameEmptyMessage(pns, "addpagename"));
	}


	/**
	 * Given the incoming set of PageNameStates from this entry's web form (which includes the page names fro the previous revision),
	 * account for text that appears in the entry but not in its assigned names (so as not to break Title => latest name links)
	 * and then diff these incoming names against the existing names on the latest revision to determine what to write as real commands to the journal.
	 */
	private final void setEffectivePageNameStates(ArrayList<PageNameState> incomingNameStates, String newTitle)
	{
		// Both lists are cleared so repeated validation does not accumulate states or warnings.
		effectiveNameStates.clear();//clear any that may be here if setPageNames() was called twice (for whatever reason)
		submitNameWarningMessages.clear();//just in case
		//Effectively processes the validated state.
		EffectivePageNameStatesUtil.processValidatedForEdit(this , incomingNameStates , newTitle);
	}

	public final void addSubmitNameWarningMessage(String message){
		submitNameWarningMessages.add(message);
	}

	@Override
	public final boolean getLinkByNames(){

		if(super.getLinkByNames())
			return true;

		if( !mustBeNamedOnEdit() )
			return false;

		// With names required, linking is forced on when the edited title no longer matches the
		// name derived from the current title, e.g. old "Plan" vs new "Plan B".
		if( !StringUtils.trimToEmpty( this.editVersionTitle ).equalsIgnoreCase( getTitleForEditVersionTitleNameComparison() ) )
			return true;
		else
			return false;


	}

	//Entry class settings and project settings may override the default allowLinkByNames setting.
	private final boolean mustBeNamedOnEdit(){
		// Entry classes that disable linking by name by default override the project requirement.
		if(getEntryClass().linkByNamesDisabledByDefault())
			return false; //not required, no matter what.

		return this.getProjectSettings().requiresNamedArticles();
	}

	private final String getTitleForEditVersionTitleNameComparison(){
		return PageNameUtil.getPageNameFromTitleHtml(getTitle());
	}

	//If there is a comment target, return its document ids so everyone on that entry gets a notification.
	@Override
	protected final Set<String> getAssociatedNotificationDocumentIds(Entry justPosted){
		// Reloads the just-posted entry by original id; a missing entry or one without a comment
		// target yields no extra notifications.
		Entry justUpdated = getEntry(justPosted.getOriginalId());
		if(justUpdated == null)
			return Collections.emptySet();
		Item commentTarget = justUpdated.getCommentTarget();
		if(commentTarget == null)
			return Collections.emptySet();

		return getDocumentIdsForEntry(commentTarget.getEntry());
	}

	@Override
	protected final Stats.Counter getStatsCounter(){
		return Stats.edit;
	}


	@Override
	protected final Meter getMeter() {
		return Meter.sdkRecordEdit;
	}

	@Override
	protected List<FileData> getOriginalAttachments() {
		return attachments.getOriginal();
	}

	@Override
	protected final ContentEntryEditRecord createInitEntryRecord(){
		return new ContentEntryEditRecord();
	}

	@Override
	protected final EntryRecordProcessor.Result processRecord(ContentEntryEditRecord record) {
		// A copy of the default journal request is used so processing cannot alter the context's
		// default.
		return Engine.processors.processEditRecord(record, (JournalRequest_)ctx.getDefaultJournalRequest().copy());
	}

	@Override
	protected final EntryEventDispatcher getEntryEventDispatcher(){
		return EntryEventDispatcher.EDIT;
	}

	@Override
	protected final TractionId getOriginalId(){
		return getTractionId();
	}

	@Override
	protected final TractionId_ getUpdateTarget() {
		return targetOriginalId;
	}

	@Override
	protected final void checkPermissions() throws AuthenticationException, MessageException {
		// Exact-version edits check against that version id; current edits check against the
		// original id.
		if (exactEntry)
			getSecurityManager().checkEditExactX(targetId);
		else
			getSecurityManager().checkEditX( targetOriginalId);

		// The entry class sees a read-only view, so its check cannot alter this edit.
		if(!getEntryClass().canEdit(ForwardingNewEdit.createReadOnlyInstance(this)))
			throw SecurityExceptionUtil.customInvalidConditionFriendlyException( "You are not allowed to edit entries belonging to the " + getEntryClass().getDisplayName() +" entry class.");
	}

	@Override
	protected final void writeNameRSExpressions(Writer w) throws IOException, SubmitException {
		// With linking off, every name on the latest version, editable or not, is removed rather
		// than just the submitted ones.
		if(getLinkByNames()){
			Debug.edit.println("Linking by name is turned on for this entry. Writing effective name expressions.");
			writeNameExpressionsForNameStates(w, this.effectiveNameStates);
		}else{
			Debug.edit.println("Linking by name SHUT off for this entry. Removing ALL names.");
			//if linking by name is off, simply remove the names that where assigned
			writeRemoveAllLatestNamesRSExpressions(w);
		}
	}

	private final void writeRemoveAllLatestNamesRSExpressions(Writer w) throws IOException{
		writeRemoveAllNameRSExpressions(latestVersionNamesEditable, w);
		writeRemoveAllNameRSExpressions(latestVersionNamesUneditable, w);
	}


	public final EntryInfo<?,?,?,?,?,?,?> getUpdateEntryInfo() {
		return updateTargetMsg;
	}


	@Override
	protected final void setProxyEntry() {
		//we don't need to set the proxy entry, since the entry being edited will show up for both updates and adds automatically.
	}

	@Override
	public final boolean isTemplate() {
		// Type 17 marks the target as a template.
		if(updateTargetMsg.getType() == 17)
			return true;
		return false;
	}

	@Override
	protected final String debugDescription(){
		return "update to " + getOriginalId();
	}





	////////
	//
	// Entry/Rendering Mediator/Helper and Delegating Methods
	//
	//////////


	/**
	 * @return true if this entry has altered content (no current rendering), false otherwise.
	 */
	@Override
	public final boolean hasAlteredContent() {
		if (currentRendering == null)
			return true;
		else
			return false;
	}

	@Override
	public final Map<Integer,String> getItems() {
		// Returns null when the content has been altered, because items come only from a
		// rendering.
		if (currentRendering == null) {
			return null;
		} else {
			return currentRendering.getItems();
		}
	}

	////////
	//
	// Preview methods.
	//
	////////



	/**
	 * Gets the preview from the current data within the entry.<br>
	 * The preview is NOT saved in persistent storage.<br><br>
	 *
	 * @param jrequest - A journal request object to use for loading any related details, like the page name information.
	 * @return An entry from the data in this NewEntry, but not associated with the database.
	 * It should be used only to display a preview, as it will be lost.
	 */
	@Override
	public final Entry getPreview(CJournalRequest jrequest) throws AuthenticationException {
		ContentEntryEditRecord record;
		// A submit failure while building the preview record is rethrown as a MessageException.
		try{record = createEntryRecord(true);}catch(SubmitException e){throw new MessageException(e);}
		return Engine.journal.getSdkJournalImpl().getPreview(jrequest, record,this.getPageNameStates());
	}

	@Override
	protected final PersonalDraft createTempPersonalDraft(){
		return new TempEditPersonalDraft();
	}

	@Override
	protected final TractionId getCurrentOwningGoalId(){
		return getCurrentOwningEntryIdFromCurrentLabels("goal");
	}

	@Override
	protected final TractionId getCurrentOwningMilestoneId(){
		return getCurrentOwningEntryIdFromCurrentLabels("milestone");
	}

	private final TractionId getCurrentOwningEntryIdFromCurrentLabels(String customType){
		// Returns the first current label with the given system type, or null when there is none.
		return updateTargetMsg.getCurrentLabelNameIDs(0).stream()
				.map(Engine.atoms::getLabelName)
				.filter(labelName -> customType.equals( labelName.getSystemType() ) )
				.map(LabelName::getTractionId)
				.findFirst().orElse(null);
	}
}
