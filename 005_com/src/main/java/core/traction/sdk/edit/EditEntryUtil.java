package core.traction.sdk.edit;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EditEntryFormat;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.PageName_;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.util.TextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tsi.config.ParserConfiguration;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

/**
 * Helper class for editing entries, focusing on converting from display to edit format.
 */
public final class EditEntryUtil {

	/**
	 * Attribute for label names ("rapid selector"). Same for plain text and rich text.
	 */
	public static final String RS_EXPRESSION_ATTRIBUTE_NAME="traction_rs";
	public static final String ITEM_SEPARATOR_TEXT="\r\n\r\n";

	/**
	 * Fetch the update-target entry and the underlying entryprops for editing.
	 * @param ctx user/thread context
	 * @param requestedTarget entry/version targeted
	 * @param exactEntry true if the entry/version intended to be edited should not "warp to latest"
	 * @param testPermissions true to check the edit permissions for the target
	 * @return edit-target-entry information
	 */
	public static final EditTargetInfo getTargetEntryInfo(Context ctx,TractionId requestedTarget,boolean exactEntry,
			boolean testPermissions) throws AuthenticationException, EntryOutOfRangeException {
		return getTargetEntryInfo(ctx, requestedTarget, exactEntry, testPermissions, true);
	}

	/**
	 * Fetch the update-target entry and the underlying entryprops for editing.
	 * @param ctx user/thread context
	 * @param requestedTarget entry/version targeted
	 * @param exactEntry true if the entry/version intended to be edited should not "warp to latest"
	 * @param testPermissions true to check the edit permissions for the target
	 * @param forEdit true to use a retrieval method that includes information necessary to edit
	 * @return edit-target-entry information
	 */
	public static final EditTargetInfo getTargetEntryInfo(Context ctx,TractionId requestedTarget,boolean exactEntry,
			boolean testPermissions,boolean forEdit) throws AuthenticationException, EntryOutOfRangeException {
		EditTargetInfo ret=new EditTargetInfo();
		ret.targetOriginalId=requestedTarget.getOriginal();
		boolean warpToLatest;
		if (exactEntry) {
			if (testPermissions) ctx.getSecurityManager().checkEditExactX(requestedTarget);
			ret.targetId=requestedTarget;
			warpToLatest=false;
			Debug.edit.println("Editing exact version ",ret.targetId," of entry ",ret.targetOriginalId);
		} else { // Must redirect to latest (or latest visible) version of entry
			if (testPermissions) ctx.getSecurityManager().checkEditX(ret.targetOriginalId);
			long originalFQID=ret.targetOriginalId.getFqid();
			long latestFQID=Engine.meta.getLatest(originalFQID);
			long latestVisibleFQID=Engine.meta.getLatestVisible(originalFQID, ctx.getSecurityManager());
			Debug.edit.println("Lastest visible FQID for the entry being edited is ",Long.valueOf(latestVisibleFQID));
			// A value of -1 means no version is visible to this user; the original id is edited
			// and the warp still goes to the latest.
			if (latestVisibleFQID==-1) {
				// odd case - all versions are hidden - edit the original
				ret.targetId=ret.targetOriginalId;
				warpToLatest=true;
				Debug.edit.println("Editing from latest version of entry ",ret.targetId," (there are no non-hidden versions).");
			} else if (latestVisibleFQID==latestFQID) {
				// common case - this user can see the latest version
				ret.targetId=ret.targetOriginalId;
				warpToLatest=true;
				Debug.edit.println("Editing from latest version of entry ",ret.targetId);
			} else {
				// this user is missing some versions starting from latest
				ret.targetId=Engine.atoms.getEntryId(latestVisibleFQID);
				warpToLatest=false;
				// override the warp mechanism for this edit to avoid getting the latest and overwriting drafts
				ret.editingLatestPublishedHasLaterDrafts=true;
				if (Debug.edit.enabled()) {
					Debug.edit.println("Editing from latest VISIBLE version of entry ",ret.targetId," indicating that this user cannot see " +
							"the latest version ",Engine.atoms.getEntryId(latestFQID));
				}
			}
		}
		// Publishing rights depend on whether the current user wrote the original entry; see
		// canPublishNow.
		ret.canPublishThisEdit=canPublishNow(ctx,ret.targetOriginalId);
		ret.updateTargetMsg=forEdit?
				Engine.meta.getEntryInfoForEdit(ret.targetId.getFqid(),warpToLatest):
				Engine.meta.getEntryInfo(ret.targetId.getFqid(),warpToLatest);
		// Both lookups may return null for an unknown id, which is turned into a runtime failure
		// here instead of being passed to callers.
		if (ret.updateTargetMsg==null) throw new TractionRuntimeException("Could not find and load the entry "+ret.targetId+" for editing.");
		return ret;
	}

	/**
	 * Get a journal-request object for creating "edit rendering" (HTML) for this user.
	 * @param ctx user/thread context
	 * @return journal request
	 * @see com.bralatix.sdk.Context#getDefaultJournalRequest()
	 * @see #getEditRendering
	 */
	public static final JournalRequest_ getJournalRequestForEdit(Context ctx) {
		// The default request is copied so the edit settings below do not change the context's
		// shared request.
		JournalRequest_ jreq=(JournalRequest_)ctx.getDefaultJournalRequest().copy();
		jreq.setSearchActive(false);
		jreq.setDraftPreviewMode(true);
		jreq.setVolume('n');
		jreq.setRenderer(getDefaultEditRenderer(ctx));
		jreq.setEntryFormat(new EditEntryFormat());
		return jreq;
	}

	/**
	 * Load the original content and metadata from the edit-target entry into a <code>NewEntry</code>.
	 * @param ctx user/thread context, used to check some permissions
	 * @param newEdit <code>NewEntry</code> to receive fields copied/converted from the target entry
	 * @param updateTargetMsg target entry
	 * @param jreq journal-request for HTML rendering
	 * @param contentonly true to pass over activities not part of the text, like setting properties and attachments
	 * @see #getJournalRequestForEdit(Context)
	 * @see EditEntryUtil#getTargetEntryInfo(Context, TractionId, boolean, boolean)
	 * @see #getEditRendering
	 */
	public static final <I extends AbstractItem<?>> void loadEntry(Context ctx,NewEdit_ newEdit,EntryInfo<?,? extends AbstractEntry<?,?,I,?,?,?,?,?>,?,I,?,?,?>
					updateTargetMsg,JournalRequest_ jreq,boolean contentonly) {
		// First load the original entry in a form suitable for editing
		AbstractEntry<?,?,I,?,?,?,?,?> e=updateTargetMsg.getEntry(jreq);

		// Get the original entry's rendering, also collecting entry and item-level label and relationship info for echo
		List<String> otherRsExprs=new ArrayList<>();
		List<TractionId> editableEntryLevelEntryLabels=new ArrayList<>();
		newEdit.setRendering(getEditRendering(updateTargetMsg,e,jreq,editableEntryLevelEntryLabels,otherRsExprs,newEdit.getProject()));
		// With contentonly, only the rendering is set; custom type, properties, attachments,
		// relationships, page names and the collected labels are not loaded onto newEdit.
		if (contentonly) return;

		// Walk the entry history, skipping erased versions, and take the first custom entry type found
		List<? extends EntryInfo<?,?,?,?,?,?,?>> behist=updateTargetMsg.getHistory();
		Iterator<? extends EntryInfo<?,?,?,?,?,?,?>> beit=behist.iterator();
		// History order decides which custom entry type wins; erased versions are ignored even if
		// they carry a type.
		while (beit.hasNext()) {
			EntryInfo<?,?,?,?,?,?,?> curEI = beit.next();
			if (curEI.isErased()) continue;
			String ctetype = curEI.getCustomEntryType();
			if (ctetype!=null) {
				newEdit.setOriginalCustomEntryType(ctetype);
				break;
			}
		}

		// Collect properties associated with the entry
		loadEntryProperties(newEdit,updateTargetMsg,e);

		// Collect the attachment associated with the entry
		loadAttachments(newEdit,updateTargetMsg,e);

		// Entries of type 17 skip relationship and page-name loading.
		if (updateTargetMsg.getType()!=17) {
			// Collect the relationships associated with the entry
			loadRelationships((Context_)ctx,newEdit,updateTargetMsg,otherRsExprs);

			// Collect the page names associated with the entry
			loadPageNames(newEdit,ctx,jreq,updateTargetMsg);
		}

		// Finally, cache the entry label information we collected when processing item labels
		newEdit.setEntryLabels(editableEntryLevelEntryLabels);
		// Items from relationships are appended to the same list that was filled during rendering,
		// so both kinds end up in one list.
		newEdit.setRsExp(otherRsExprs);
	}


	public static final <I extends AbstractItem<?>> EditRendering getEditRendering(EntryInfo<?,? extends AbstractEntry<?,?,I,?,?,?,?,?>,?,I,?,?,?>
				updateTargetMsg,AbstractEntry<?,?,I,?,?,?,?,?> e,JournalRequest_ jreq,List<TractionId> editableEntryLevelEntryLabels,List<String> otherRsExprs,
				Project entryProject) {
		EditRendering ret=new EditRendering();
		List<String> otherItemRsExprs=new ArrayList<>();
		Iterator<I> allItems=e.rawItemIterator();
		// Assumes the entry has at least one raw item; the first one is always taken as the title,
		// even if it would be skipped by getNextItemToRender.
		I titleitem=allItems.next();
		ret.title=titleitem.getContent();
		ret.titleName=TextUtil.getRawTextFromInput(ret.title);
		// Collect the labels for the title item BEFORE iterating over the enclosed traction items.
		List<LabelName> editableLabels=new ArrayList<>();
		// Title labels must be collected before the body items because the body loop clears and
		// reuses editableLabels; they go into the caller's lists, while body items use their own.
		updateTargetMsg.loadLabelsForEdit(jreq.ctx,titleitem,editableLabels,editableEntryLevelEntryLabels,otherRsExprs);
		ret.labelNameStrings=labelNames2Strings(editableLabels,entryProject);
		StringBuilder contentBuilder=new StringBuilder();
		ret.itemIDs=new ArrayList<>();
		ret.itemid2offset=new HashMap<>();
		ret.itemid2content=new HashMap<>();
		// Only the exact renderer name "htmledit" selects rich-text formatting; any other
		// renderer, including null, gets plain-text formatting.
		boolean usingRichText="htmledit".equals(jreq.getRenderer());
		// Loop through traction items, formatting (depending on conventional vs. rich text editor) and caching content
		I nextitem=getNextItemToRender(allItems);
		List<TractionId> editableEntryLabels=new ArrayList<>();
		while (nextitem!=null) {
			I curitem=nextitem;
			// The next item is fetched before the current one is rendered so the loop knows
			// whether a separator is needed after the current item.
			nextitem=getNextItemToRender(allItems);
			String curtext=curitem.getContent().trim();
			StringBuilder itemRendering=new StringBuilder();
			// label collecting
			editableLabels.clear();
			editableEntryLabels.clear();
			otherItemRsExprs.clear();
			updateTargetMsg.loadLabelsForEdit(jreq.ctx,curitem,editableLabels,editableEntryLabels,otherItemRsExprs);
			if (usingRichText) {
				/*
				 * After labels are loaded, get them inserted as an attribute string.
				 * If the text should be enclosed in paragraph tags, a <p> tag carrying the labels wraps the item;
				 * otherwise the labels are spliced into the first tag of the item.
				 */
				String rsStr=getItemRsForRichText(curitem,editableLabels,otherItemRsExprs,entryProject);
				if (ParserConfiguration.getInstance().shouldEncloseInParagraphTags(curtext)) {
					itemRendering.append("<p ");
					itemRendering.append(rsStr);
					itemRendering.append('>');
					itemRendering.append(curtext);
					itemRendering.append("</p>");
				} else {
					// Splice the labels into the existing first element tag, either after the tag name
					// or just before the closing bracket; text without any tag is left as it is.
					int tagStart=curtext.indexOf("<");
					int tagEnd=curtext.indexOf(">");
					int tagNameEnd=curtext.indexOf(" ",tagStart);
					int split;
					// The split point is the first space after "<" when it comes before the first
					// ">", otherwise the first ">"; with no ">" in the text and no space after
					// "<", split stays -1 and the labels are dropped for this item.
					if (tagNameEnd==-1 || tagEnd<tagNameEnd) split=tagEnd; else split=tagNameEnd;
					if (split>=0) {
						// Inserts a space plus the attribute at split, so a tag name ending at
						// index 2 like "<b>x</b>" becomes "<b traction_rs=\"...\">x</b>"; text
						// after split is copied unchanged.
						itemRendering.append(curtext,0,split);
						itemRendering.append(' ');
						itemRendering.append(rsStr);
						itemRendering.append(curtext,split,curtext.length());
					} else itemRendering.append(curtext);
				}
			} else {
				// plain-text editor
				// put the labels at the front of the item
				itemRendering.append(getItemRsForPlainText(curitem,editableLabels,otherItemRsExprs,entryProject));
				itemRendering.append(curtext);
			}
			// separate each item from the next one with two CRLFs
			if (nextitem!=null) itemRendering.append(ITEM_SEPARATOR_TEXT);
			Debug.edit.println("Final Edit Rendering: ",itemRendering);
			ret.itemIDs.add(Integer.valueOf(curitem.getItemId()));
			ret.itemid2content.put(curitem.getItemId(),itemRendering.toString());
			// Offsets are taken before appending, so each item's offset is the length of
			// everything rendered before it, separators included; for two items of 10 and 5
			// characters with one separator, the offsets are 0 and 14.
			ret.itemid2offset.put(curitem.getItemId(),contentBuilder.length());
			contentBuilder.append(itemRendering);
		}
		ret.content=contentBuilder.toString();
		return ret;
	}


	protected static final boolean canPublishNow(Context ctx,TractionId targetOriginalId) {
		return updateAuthorIsOriginalAuthor(ctx, targetOriginalId) ?
				ctx.getSecurityManager().checkPublishOwnQ(targetOriginalId.getProject()) :
				ctx.getSecurityManager().checkPublishQ(targetOriginalId.getProject());
	}

	private static final boolean updateAuthorIsOriginalAuthor(Context ctx,TractionId targetOriginalId) {
		try {
			// Compares ids with ==, so ids are treated as primitive values; an unknown entry
			// counts as not written by this user.
			return ctx.getUser().getId()==Engine.meta.getAuthorId(targetOriginalId.getFqid());
		} catch (EntryOutOfRangeException eore) {
			return false;
		}
	}

	private static final String getDefaultEditRenderer(Context ctx) {
		String richtexteditpref=ctx.getUser().getUserPreferences().getRichTextEditPreference();
		// An explicit "never" or "always" preference overrides detection; any other value falls
		// back to the agent and skin check.
		if ("never".equals(richtexteditpref)) return "textedit";
		else if ("always".equals(richtexteditpref)) return "htmledit";
		else if (richTextSupported(ctx)) return "htmledit";
		else return "textedit";
	}

	private static final boolean richTextSupported(Context ctx) {
		// both the user agent and the skin configuration must allow rich text editing
		return NativeTypeConversion.stringToBoolean(ctx.getUserAgent().getProperty("richtext_edit_ok"),false) &&
		SimpleProperties.loadBoolean(ctx.getViewAssembly().getSkin().getConfiguration(),"richtext_edit_ok",true);
	}

	/*
	 * Get rapid-selector expressions for an item for rich-text reconstruction.
	 * This generates an attribute holding the item marker, the editable labels
	 * and an internal rs block for each other expression, all XML-escaped.
	 */
	private static final String getItemRsForRichText(AbstractItem<?> curitem,List<LabelName> editableLabels,List<String> otherItemRsExprs,
			Project entryProject) {
		// The whole value is XML-escaped piece by piece so quotes inside the expressions cannot
		// end the attribute early.
		StringBuilder rsStr=new StringBuilder(RS_EXPRESSION_ATTRIBUTE_NAME);
		rsStr.append("=\"");
		rsStr.append(FormUtil.cvtForXML(RsExpressionUtil.getItemMarker(curitem)));
		rsStr.append(FormUtil.cvtForXML(RsExpressionUtil.getItemLabelsRsExpressions(editableLabels,entryProject)));
		for (String otherExpr : otherItemRsExprs) rsStr.append(FormUtil.cvtForXML(RsExpressionUtil.getInternalRsBlock(otherExpr)));
		rsStr.append('"');
		return rsStr.toString();
	}

	/*
	 * Get rapid-selector expressions for an item for plain-text reconstruction.
	 * 
	 * @param curitem item to be edited
	 */
	private static final String getItemRsForPlainText(AbstractItem<?> curitem,List<LabelName> editableLabels,List<String> otherItemRsExprs,
			Project entryProject) {
		StringBuilder rsStr=new StringBuilder();
		rsStr.append(RsExpressionUtil.getItemMarker(curitem));
		rsStr.append(RsExpressionUtil.getItemLabelsRsExpressions(editableLabels,entryProject));
		for (String otherExpr : otherItemRsExprs) rsStr.append(RsExpressionUtil.getInternalRsBlock(otherExpr));
		return rsStr.toString();
	}

	private static final List<String> labelNames2Strings(List<LabelName> labelNames,Project entryProject) {
		// Null or empty input gives a new empty list, never null.
		if (labelNames==null || labelNames.isEmpty()) return new ArrayList<String>(0);
		List<String> ret=new ArrayList<String>(labelNames.size());
		for (LabelName ln : labelNames) ret.add(ln.getRapidSelectorFormat(entryProject));
		return ret;
	}

	private static final <I extends AbstractItem<?>> I getNextItemToRender(Iterator<I> allItems) {
		while (allItems.hasNext()) {
			I next=allItems.next();
			// Items flagged skipInEditRendering are passed over; null means the iterator is used
			// up.
			if (!next.skipInEditRendering()) return next;
		}
		return null;
	}

	private static final void loadEntryProperties(NewEdit_ newEdit,EntryInfo<?,?,?,?,?,?,?> updateTargetMsg,Entry e) {
		GetProperty2 existingProperties=e.getProperties();
		PropStore2 newProps=newEdit.getPropertyStore();
		String[] pNames=existingProperties.getPropertyNames();
		if (pNames!=null) {
			for (String propName : pNames) {
				newProps.putProperty(propName,existingProperties.getProperty(propName));
			}
		}
		newEdit.setTextOnly(e.isTextOnly());
		int hv=e.getHeaderVolume();
		// Integer.MIN_VALUE marks an unknown header volume, in which case the edit keeps its own
		// value; otherwise -1 is used when the entry has no email headers.
		if (hv!=Integer.MIN_VALUE) {
			// source header volume available
			newEdit.setHeaderVolume((updateTargetMsg.hasEmailHeaders()?hv:-1));
		}
		// The edit description is cleared so a new edit does not inherit the previous version's
		// description.
		newProps.putProperty("edit_desc",null);
	}

	private static final void loadAttachments(NewEdit_ newEdit,EntryInfo<?,?,?,?,?,?,?> updateTargetMsg,Entry e) {
		List<FileData> newAttachments=new ArrayList<FileData>();
		int nextAttach;
		try {
			// The next attachment number comes from the latest version, not the edited one, so an
			// edit of an older version cannot reuse numbers already taken by later versions.
			nextAttach = Engine.meta.getEntryInfo(Engine.meta.getLatest(updateTargetMsg.getFqid()),false).getNextAttachmentNumber()-1;
		} catch (EntryOutOfRangeException eore) {
			Debug.logWarning(eore,"Unexpected error retrieving latest version to get next attachment number");
			nextAttach = updateTargetMsg.getNextAttachmentNumber()-1;
		}
		AttachmentIterator existingAttachments=e.getAttachments();
		while (existingAttachments.hasNext()) {
			Attachment a=existingAttachments.nextAttachment();
			try {
				FileData curfd=a.getFileData();
				// Raises nextAttach to the highest number found on the loaded attachments so a new
				// attachment never collides with an existing one.
				if (nextAttach<curfd.getNumber()) nextAttach=curfd.getNumber();
				// Marking the file data as a reference keeps existing attachments pointing at
				// their stored files instead of being treated as new uploads.
				curfd.setReference(true);
				newAttachments.add(curfd);
			} catch (Exception x) {
				Debug.logError(x,"Unable to load attachment for "+a);
				x.printStackTrace(Debug.log);
				// When the file data cannot be loaded, the attachment's id still bumps the
				// counter, so its number stays reserved though the file is left out of the list.
				int aid=a.getTractionId().getId();
				if (nextAttach<aid) nextAttach=aid;
			}
		}
		newEdit.setOriginalAttachments(newAttachments,nextAttach);
	}

	/**
	 * Helper method to load all relationship-table rows for the entry and extract UI strings for echo-back.
	 * @param ctx user/thread context
	 * @param newEntry existing or new entry targeted by the edit
	 * @param updateTargetMsg information about the edit-target entry
	 * @param otherRsExprs receives other (non-editable) relationship rapid-selectors from the original entry
	 */
	private static final void loadRelationships(Context_ ctx,NewEntry newEntry,EntryInfo<?,?,?,?,?,?,?> updateTargetMsg,List<String> otherRsExprs) {
		List<NewRelationship> editableRelationships=new ArrayList<NewRelationship>();
		updateTargetMsg.loadRelationshipsForEdit(ctx,editableRelationships,otherRsExprs);
		newEntry.setRelationships(editableRelationships);
	}

	private static final void loadPageNames(NewEdit_ newEdit,Context ctx,JournalRequest_ jreq,EntryInfo<?,?,?,?,?,?,?> updateTargetMsg) {
		List<PageName> editVersionNamesEditable=new ArrayList<PageName>(), editVersionNamesUneditable=new ArrayList<PageName>();
		// The edit version's names use its own moderation mode, with corrections applied unless
		// this is a jump-revision edit; the latest version's names are always read as drafts with
		// corrections.
		collectPageNames(ctx,jreq,(updateTargetMsg.isPublished()?ModerationMode.PUBLISH:ModerationMode.DRAFT),updateTargetMsg,
				editVersionNamesEditable,editVersionNamesUneditable,!newEdit.isJumpRev());
		List<PageName> latestVersionNamesEditable=new ArrayList<PageName>(), latestVersionNamesUneditable=new ArrayList<PageName>();
		collectPageNames(ctx,jreq,ModerationMode.DRAFT,updateTargetMsg,latestVersionNamesEditable,latestVersionNamesUneditable,true);
		String latestVersionTitle=null;
		try {
			// If the lookup below fails, latestVersionTitle stays null and the rest continues with
			// no latest title.
			if (updateTargetMsg.isWarpedToLatest()) {
				// editing the latest version, so its title is the edit version's title
				latestVersionTitle=newEdit.getEditVersionTitleName();
			} else {
				Entry latestE=Engine.meta.getEntryInfo(newEdit.getEditVersionTargetId().getFqid(),true).getEntry(jreq);
				latestVersionTitle=TextUtil.getRawTextFromInput(latestE.getTitle());
			}
		} catch (EntryOutOfRangeException eore) {
			// Should not happen; logged and otherwise ignored.
			Debug.edit.println("EntryOutOfRangeException on lookup of original ID? THIS SHOULD NOT HAPPEN ",
							"(it would mean the original ID didn't yet exist but the update ID did exist.");
			eore.printStackTrace(Debug.edit);
		}
		List<PageNameState> editVersionPageNameStates=getPageNameStates(editVersionNamesEditable,newEdit.getProject(),newEdit.getTitle().trim(),
				latestVersionTitle,!newEdit.isJumpRev());
		if (Debug.edit.enabled()) Debug.edit.println("Initial Edit Version Name States: "+PageNameState.displayCurrentNames(editVersionPageNameStates));
		newEdit.setOriginalPageNames(editVersionNamesEditable,editVersionNamesUneditable,latestVersionNamesEditable,
				latestVersionNamesUneditable,latestVersionTitle);
		newEdit.updateLinkByNameFlags();
		// Link by name whenever the edit version has any editable names.
		newEdit.setNameLinkData(!editVersionPageNameStates.isEmpty(),editVersionPageNameStates,null);
	}

	private static final void collectPageNames(Context ctx,JournalRequest_ jreq,ModerationMode mode,EntryInfo<?,?,?,?,?,?,?> updateTargetMsg,
			List<PageName> editable,List<PageName> uneditable,boolean applyCorrections) {
		List<? extends PageName_> allNames=(List<? extends PageName_>)updateTargetMsg.getPageNames(mode,jreq,applyCorrections);
		for (PageName_ pn : allNames) {
			// Names are split by whether the user may manage names in each name's own project.
			if (ctx.getSecurityManager().checkManageNamesQ(pn.getProject())) editable.add(pn);
			else uneditable.add(pn);
		}
		// Both lists are sorted so the order comes from the names' natural ordering, not retrieval
		// order.
		Collections.sort(editable);
		Collections.sort(uneditable);
	}

	/**
	 * For the initial set of pagenames in an edit, create individual PageNameState objects.
	 * Names whose project is no longer valid are skipped.
	 * @param editable stored list of editable names
	 * @param entryProj full project object for the entry being edited
	 * @param title current title
	 * @param latestVersionTitle title of the latest version of the entry
	 * @param useCurrentName true to prefer the current name of each page name over its stored name
	 * @return the initial states
	 */
	private static List<PageNameState> getPageNameStates(List<PageName> editable,Project entryProj,String title,String latestVersionTitle,
			boolean useCurrentName) {
		List<PageNameState> pageNameStates=new ArrayList<PageNameState>(); // the ultimate result
		// Import the pages names for editing
		int nextPNNum=0;
		boolean hasTitleName=false;
		for (PageName pn : editable) {
			String curName=pn.getCurrentName();
			// Falls back to the stored name when the current name is not wanted or is missing.
			if (!useCurrentName || curName==null) curName=pn.getName();
			Project p=pn.getProject();
			// A null project is kept and shown as "*"; only a non-null project that is no longer
			// valid drops the name.
			if (p!=null && !p.isValid()) continue;
			// A name matches the title only when it is in the entry's own project and equals the
			// trimmed title exactly, case included.
			boolean curIsTitle=(title!=null && entryProj.equals(p) && curName.equals(title));
			hasTitleName|=curIsTitle;
			pageNameStates.add(new PageNameState(nextPNNum,curName,null,(p!=null?p.getName():"*"),false,curIsTitle,false));
			// State numbers count only names kept, so they stay 0, 1, 2 with no gaps where invalid
			// projects were skipped.
			nextPNNum+=1;
		}
		return pageNameStates;
	}
}
