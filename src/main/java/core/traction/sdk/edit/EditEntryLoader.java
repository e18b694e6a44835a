/*
 * Prepares an existing entry for editing by choosing which stored version to start from, then
 * filling a NewEdit_ with an edit rendering of its items plus its properties, attachments,
 * relationships and page names. getTargetEntryInfo resolves the target version and its EntryInfo.
 * getJournalRequestForEdit builds a request whose renderer name later decides between rich-text
 * and plain-text item output. loadEntry takes both and calls the loaders in order. Labels and
 * relationships the user may not edit are not dropped: they are collected as rapid-selector
 * expressions, which are either embedded in item renderings or handed to the edit through
 * setRsExp.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.PageNameUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EditEntryFormat;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;
import core.traction.sdk.SimpleLabelInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tsi.config.ConfigurationManager;
import tsi.config.ParserConfiguration;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.TractionSecurityManager_;
import tsi.util.RsExpressionUtil;

public final class EditEntryLoader {
	
	/**
	 * Attribute name written into rich-text item tags by addItemRsForRichText; its value carries
	 * the item marker and the item's label expressions.
	 */
	public static final String RS_EXPRESSION_ATTRIBUTE_NAME = "traction_rs";
	
	/**
	 * With exactEntry the requested id is used as is; otherwise the latest version this user can
	 * see is chosen. Example: if the latest version is FQID 40 but the user sees only up to 35,
	 * targetId becomes the id of 35, warping stays off and editingLatestPublishedHasLaterDrafts is
	 * set. A missing EntryInfo ends in TractionRuntimeException.
	 */
	public static final EditTargetInfo getTargetEntryInfo(Context_ ctx, TractionId requestedTarget,
			boolean exactEntry, boolean testPermissions) throws AuthenticationException, EntryOutOfRangeException {
		
		// A null target is reported as a localized message exception rather than failing later on
		// a null id.
		if (requestedTarget == null) {
			throw new NoTargetMessageException(i18n.core("editentry_no_edit_target_message"));
		}
		
		EditTargetInfo ret = new EditTargetInfo();
		ret.targetOriginalId = (TractionId_) requestedTarget.getOriginal();
		
		boolean warpToLatest;
		
		// Exact editing is checked against the requested version itself, while the other branch
		// checks edit permission on the original id.
		if (exactEntry) {
			if (testPermissions) {
				ctx.getSecurityManager().checkEditExactX(requestedTarget);
			}
			ret.targetId = (TractionId_) requestedTarget;
			warpToLatest = false;
			Debug.edit.println("Editing exact version ", ret.targetId, " of entry ", ret.targetOriginalId);
		} else {
			if (testPermissions) {
				ctx.getSecurityManager().checkEditX(ret.targetOriginalId);
			}
			long originalFQID = ret.targetOriginalId.getFqid();

			// Both lookups start from the original's FQID; comparing their results tells whether
			// this user can see the newest version.
			long latestFQID = Engine.meta.getLatest(originalFQID);
			long latestVisibleFQID = Engine.meta.getLatestVisible(originalFQID, ctx.security());
			Debug.edit.println("Lastest visible FQID for the entry being edited is ", Long.valueOf(latestVisibleFQID));
			// -1 means there is no visible version, so editing falls back to the original id with
			// warping to latest.
			if (latestVisibleFQID == -1) {
				ret.targetId = ret.targetOriginalId;
				warpToLatest = true;
				Debug.edit.println("Editing from latest version of entry ", ret.targetId, " (there are no non-hidden versions).");
			} else if (latestVisibleFQID == latestFQID) {
				ret.targetId = ret.targetOriginalId;
				warpToLatest = true;
				Debug.edit.println("Editing from latest version of entry ", ret.targetId);
			} else {
				// Warping is turned off here because the latest version is one this user cannot
				// see; the visible version's own id is loaded instead.
				ret.targetId = Engine.atoms.getEntryId(latestVisibleFQID);
				warpToLatest = false;
				ret.editingLatestPublishedHasLaterDrafts = true;
				if (Debug.edit.enabled()) {
					Debug.edit.println("Editing from latest VISIBLE version of entry ", ret.targetId,
							" indicating that this user cannot see the latest version ", Engine.atoms.getEntryId(latestFQID));
				}
			}
		}
		
		// The warp flag is passed to this lookup; loadPageNames later branches on isWarpedToLatest
		// of the result.
		ret.updateTargetMsg = Engine.meta.getEntryInfoForEdit(ret.targetId.getFqid(), warpToLatest);
		
		if (ret.updateTargetMsg == null) {
			throw new TractionRuntimeException("Could not find and load the entry " + ret.targetId + " for editing.");
		}
		
		return ret;
	}
	
	
	/**
	 * Same as the three-argument form with the entry not assumed to be text-only.
	 */
	public static final JournalRequest_ getJournalRequestForEdit(Context context,
				NewContentEntry.ContentFormat requestedContentFormat) {
		return getJournalRequestForEdit(context, requestedContentFormat, false);
	}
		
	public static final JournalRequest_ getJournalRequestForEdit(Context context,
				NewContentEntry.ContentFormat requestedContentFormat,
				boolean targetEntryKnownToBeTextOnly) {
		// The renderer name set here is read back by getEditRendering to choose between rich-text
		// and plain-text item output.
		JournalRequest_ jreq = (JournalRequest_) context.createCleanJournalRequest();
		jreq.setRenderer(getRendererNameForEdit(context, requestedContentFormat, targetEntryKnownToBeTextOnly));
		jreq.setEntryFormat(new EditEntryFormat());
		return jreq;
	}
	
	/**
	 * A known text-only entry always gets textedit; otherwise the requested format decides, and a
	 * null or UNSPECIFIED format falls back to the user's preference via getDefaultEditRenderer.
	 */
	static final String getRendererNameForEdit(Context context,
			NewContentEntry.ContentFormat requestedContentFormat,
			boolean targetEntryKnownToBeTextOnly) {
		return targetEntryKnownToBeTextOnly ? "textedit"
				: switch (requestedContentFormat != null ? requestedContentFormat : NewContentEntry.ContentFormat.UNSPECIFIED) {
				case HTML -> "htmledit";
				case TEXT -> "textedit";
				case UNSPECIFIED -> getDefaultEditRenderer(context);
				};
	}
	
	
	/**
	 * The rendering is always set; with contentOnly the method returns early and the entry labels
	 * and rs expressions gathered during rendering are not stored. Relationship loading appends to
	 * the same otherRsExprs list, so setRsExp has to run after it.
	 */
	public static final <I> void loadEntry(Context context, NewEdit_ newEdit, EntryInfo<?, ? extends AbstractEntry<?, ?, I, ?, ?, ?, ?, ?>, ?, I, ?, ?, ?> updateTargetMsg, JournalRequest_ jreq, boolean contentOnly) {
		
		AbstractEntry<?, ?, I, ?, ?, ?, ?, ?> e = updateTargetMsg.getEntry(jreq);
		
		List<String> otherRsExprs = new ArrayList<>();
		List<TractionId> editableEntryLevelEntryLabels = new ArrayList<>();
		newEdit.setRendering(getEditRendering(updateTargetMsg, e, jreq, editableEntryLevelEntryLabels, otherRsExprs, newEdit.getProject()));
		
		if (contentOnly) {
			return;
		}
		
		loadEntryProperties(newEdit, updateTargetMsg, e);
		loadAttachments(newEdit, updateTargetMsg, e);
		// Entries of type 17 skip relationship and page name loading
		if (updateTargetMsg.getType() != 17) {
			loadRelationships((Context_) context, newEdit, updateTargetMsg, otherRsExprs);
			loadPageNames(newEdit, context, jreq, updateTargetMsg);
		}
		newEdit.setEntryLabels(editableEntryLevelEntryLabels);
		newEdit.setRsExp(otherRsExprs);
	}
	
	
	///// Turn the existing content back into the same RS language it *should* have been created in based on credentials

	public static final EditRendering getEditRendering(EntryInfo<?, ?, ?, ?, ?, ?, ?> updateTargetMsg,
			AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> e,
			JournalRequest_ jreq,
			List<TractionId> editableEntryLevelEntryLabels,
			List<String> otherRsExprs,
			Project entryProject) {
		
		// The first editable item becomes the title and its labels feed the entry-wide lists
		// passed in; each later item gets its own rendering with its rs data either as a tag
		// attribute (rich text) or as inline markers (plain text). An entry with no editable items
		// yields a rendering with only the entry id.
		EditRendering ret = new EditRendering(e.getTractionId());
		
		// Items excluded from edit rendering are skipped entirely, so the title is the first
		// included item, not necessarily the first raw item.
		Iterator<? extends AbstractItem<?>> editItems = e.getRawItems().stream().filter(AbstractItem::includeInEditRendering).iterator();
		
		if (!editItems.hasNext()) {
			// No editable items; return empty rendering.
			return ret;
		}
		
		AbstractItem<?> titleitem = editItems.next();
		
		ret.setTitle(titleitem.getContent());
		
		{
			Set<LabelName> editableTitleLabels = new LinkedHashSet<>();
			loadLabelsForEdit(jreq.ctx, titleitem, editableTitleLabels, editableEntryLevelEntryLabels, otherRsExprs);
			
			ret.addTitleItemLabelNames(editableTitleLabels);
		}
		
		
		boolean usingRichText = "htmledit".equals(jreq.getRenderer());
		
		List<TractionId> editableEntryLabels = new ArrayList<>();
		
		while (editItems.hasNext()) {
			AbstractItem<?> curitem = editItems.next();
			
			// Trimmed so the block-tag check and the tag splitting below start at the text's first
			// visible character.
			final String curtext = curitem.getContent().trim();
			
			StringBuilder itemRendering = new StringBuilder();
			
			// Per-item lists: expressions for labels the user cannot use on this item end up only
			// in this item's rendering, not in the entry-wide otherRsExprs.
			List<String> otherItemRsExprs = new ArrayList<>();
			Set<LabelName> editableLabels = new LinkedHashSet<>();
			editableEntryLabels.clear();
			
			loadLabelsForEdit(jreq.ctx, curitem, editableLabels, editableEntryLabels, otherItemRsExprs);
			
			if (usingRichText) {
				// When the parser configuration asks for an enclosing block tag, the attribute
				// goes on a new wrapper; for a tag name p the result is <p
				// traction_rs="...">text</p>.
				String tagName = ParserConfiguration.getInstance().getEncloseInBlockTag(curtext).getTagName();
				
				if (tagName != null) {
					itemRendering.append('<').append(tagName).append(' ');
					addItemRsForRichText(curitem, editableLabels, otherItemRsExprs, entryProject, itemRendering);
					itemRendering.append('>');
					itemRendering.append(curtext);
					itemRendering.append("</").append(tagName).append('>');
				} else {
					// We expect item to be a fragment. If it has a parsable HTML tag in it, we need to break the
					//   tag and insert the traction_rs attribute.
					
					int tagStart = curtext.indexOf('<');
					// The attribute is inserted after the tag name, at whichever comes first of
					// the first space or the closing '>'. Example: for <b class=x>hi</b>, tagStart
					// is 0, tagEnd 10, tagNameEnd 2, so split is 2 and the output is <b
					// traction_rs="..." class=x>hi</b>; for <br>, split is 3.
					int tagEnd = curtext.indexOf('>', tagStart + 1);
					int tagNameEnd = curtext.indexOf(' ', tagStart);
					int split = ((tagNameEnd == -1) || (tagEnd < tagNameEnd)) ? tagEnd : tagNameEnd;
					
					// split is negative exactly when no '>' follows the first '<' position, and
					// then the text is appended unchanged.
					if (split >= 0) {
						itemRendering.append(curtext, 0, split);
						itemRendering.append(' ');
						addItemRsForRichText(curitem, editableLabels, otherItemRsExprs, entryProject, itemRendering);
						itemRendering.append(curtext, split, curtext.length());
					} else {
						// Not a tag; just add the text.
						itemRendering.append(curtext);
					}
				}
			} else {
				// Plain text carries the item marker and the hidden-label blocks inline before the
				// text; editable item labels are not written in this mode.
				addItemRsForPlainText(curitem, otherItemRsExprs, entryProject, itemRendering);
				itemRendering.append(curtext);
			}
			
			// Items are separated by a blank line, with no separator after the last one.
			if (editItems.hasNext()) {
				itemRendering.append("\r\n\r\n");
			}
			Debug.edit.println("Final Edit Rendering: ", itemRendering);
			
			// Keyed by item id so each rendering can be matched back to its item.
			ret.addItemRendering(curitem.getId(), itemRendering.toString());
		}
		
		return ret;
	}

	/**
	 * Usable entry-type labels go to editableEntryLabels by id, other usable labels go to
	 * editableItemLabels, and labels the user may not use on edit are kept as rapid-selector
	 * strings in otherRsExpressions, so every label lands in exactly one collection.
	 */
	public static final void loadLabelsForEdit(Context_ ctx, AbstractItem<?> item,
			Collection<LabelName> editableItemLabels, Collection<TractionId> editableEntryLabels,
			Collection<String> otherRsExpressions){
		TractionSecurityManager_ security = ctx.security();
		
		for (SimpleLabelInstance label : item.getLabelInstances()) {
			LabelName_ labelName = label.getLabelName();
			if (security.checkUseLabelOnEditQ(labelName)) {
				if (LabelType.ENTRY == labelName.getType()) {
					editableEntryLabels.add(labelName.getTractionId());
				} else {
					editableItemLabels.add(labelName);
				}
			} else {
				otherRsExpressions.add(labelName.getRapidSelectorFormat());
			}
		}
	}
	

	/**
	 * AUTO chooses rich text only when both the user agent and the skin allow it.
	 */
	public static final String getDefaultEditRenderer(Context context) {
		return switch (context.getUser().getUserPreferences(context).getRichTextEditPreference()) {
		case NO -> "textedit";
		case YES -> "htmledit";
		case AUTO -> richTextSupported(context) ? "htmledit" : "textedit";
		};
	}

	private static final boolean richTextSupported(Context context) {
		// The skin counts as allowing rich text when its property is absent, but the user agent
		// must set its property explicitly.
		if (context.getUserAgent().getBooleanProperty("richtext_edit_ok") &&
				context.getViewAssembly().getSkin().getConfiguration().getBooleanProperty("richtext_edit_ok", true)) {
			return true;
		}
		return false;
	}

	/**
	 * Writes traction_rs="..." containing the item marker, the editable labels' expressions and
	 * each hidden expression wrapped as an internal block; the caller supplies the leading space
	 * and the closing '>'.
	 */
	private static final void addItemRsForRichText(AbstractItem<?> curitem, Collection<LabelName> editableLabels,
			List<String> otherItemRsExprs, Project entryProject, StringBuilder itemRendering) {
		itemRendering.append(RS_EXPRESSION_ATTRIBUTE_NAME);
		itemRendering.append("=\"");
		HtmlUtil.printTagAttributeValue(itemRendering, RsExpressionUtil.getItemMarker(curitem));
		HtmlUtil.printTagAttributeValue(itemRendering, RsExpressionUtil.getItemLabelsRsExpressions(editableLabels, entryProject));
		for (String otherExpr : otherItemRsExprs) {
			HtmlUtil.printTagAttributeValue(itemRendering, RsExpressionUtil.getInternalRsBlock(otherExpr));
		}
		itemRendering.append('"');
	}

	private static final void addItemRsForPlainText(AbstractItem<?> curitem, List<String> otherItemRsExprs,
			Project entryProject, StringBuilder itemRendering) {
		itemRendering.append(RsExpressionUtil.getItemMarker(curitem));
		
		for (String otherExpr : otherItemRsExprs) {
			itemRendering.append(RsExpressionUtil.getInternalRsBlock(otherExpr));
		}
	}

	private static final void loadEntryProperties(NewEdit_ newEdit, EntryInfo<?, ?, ?, ?, ?, ?, ?> updateTargetMsg,
			Entry entry) {
		GetProperty existingProperties = entry.getProperties();
		GetPutProperty newProps = newEdit.getOriginalProperties();
		newProps.putProperties(existingProperties, ImmutableSet.of("edit_desc", "_class"));
		// Automatic line wrapping is on exactly when the entry is text-only.
		newEdit.setAutomaticLineWrappingActive(entry.isTextOnly());
		newEdit.setHeaderVolume(entry.getMetadataDisplayVolume());
		newEdit.setOriginalEntryClass(getOriginalEntryClass(updateTargetMsg));
	}
	
	private static final EntryClass getOriginalEntryClass(EntryInfo<?, ?, ?, ?, ?, ?, ?> updateTargetMsg) {
		String customTypeName = null;
		String classPropertyValue = null;
		// Keeps the values of the last non-erased version in the order getHistory returns them; if
		// every version is erased, both values stay null for the lookup.
		for (EntryInfo<?, ?, ?, ?, ?, ?, ?> historic : updateTargetMsg.getHistory()) {
			if (historic.isErased()) continue;
			customTypeName = historic.getCustomEntryType();
			classPropertyValue = historic.getProperties().getProperty("_class");
		}
		
		return ConfigurationManager.getEntryClasses().getEffectiveEntryClass(customTypeName, classPropertyValue);
	}

	private static final void loadAttachments(NewEdit_ newEdit, EntryInfo<?, ?, ?, ?, ?, ?, ?> updateTargetMsg,
			Entry entry) {
		List<FileData> originalAttachments = new ArrayList<>();
		int nextAttach;
		try {
			// Starts one below the latest version's next attachment number, then raises it to the
			// highest number actually found. Example: next number 5 gives 4, and an attachment
			// numbered 7 raises it to 7. If the latest version can't be read, the loaded version's
			// number is used.
			nextAttach = Engine.meta.getEntryInfo(Engine.meta.getLatest(updateTargetMsg.getFqid()), false).getNextAttachmentNumber() - 1;
		} catch (EntryOutOfRangeException eore) {
			Debug.logWarning(eore, "Unexpected error retrieving latest version to get next attachment number");
			nextAttach = updateTargetMsg.getNextAttachmentNumber() - 1;
		}

		AttachmentIterator attachments = entry.getAttachments();
		while (attachments.hasNext()) {
			Attachment attachment = attachments.next();
			int attachmentNumber;
			try {
				FileData fileData = attachment.getFileData();
				attachmentNumber = fileData.getNumber();
				originalAttachments.add(fileData);
			} catch (Exception x) {
				Debug.logError(x, "Unable to load attachment for " + attachment);
				attachmentNumber = attachment.getTractionId().getId();
			}
			
			if (nextAttach < attachmentNumber) {
				nextAttach = attachmentNumber;
			}
		}
		
		newEdit.setOriginalAttachments(originalAttachments, nextAttach);
	}
	
	private static final void loadRelationships(Context_ context, NewContentEntry newEntry,
			EntryInfo<?, ?, ?, ?, ?, ?, ?> updateTargetMsg, List<String> otherRsExprs) {
		List<NewRelationship> editableRelationships = new ArrayList<>();
		// Relationships the user cannot edit are appended as rs expressions to the same list
		// filled during rendering.
		updateTargetMsg.loadRelationshipsForEdit(context, editableRelationships, otherRsExprs);
		newEntry.setRelationships(editableRelationships);
	}
	
	/**
	 * Page names are collected twice: for the edit version (draft mode when unpublished,
	 * corrections applied unless jumping revisions) and for the latest draft with corrections;
	 * each set is split by name-management permission and sorted.
	 */
	private static final void loadPageNames(NewEdit_ newEdit, Context context, JournalRequest_ jreq, EntryInfo<?, ?, ?, ?, ?, ?, ?> updateTargetMsg) {
		
		List<PageName> editVersionNamesEditable = new ArrayList<>();
		List<PageName> editVersionNamesUneditable = new ArrayList<>();
		
		collectPageNames(context, jreq,
				(!updateTargetMsg.isPublished() ? ModerationMode.DRAFT : ModerationMode.PUBLISH),
				updateTargetMsg, editVersionNamesEditable, editVersionNamesUneditable, !newEdit.isJumpRev());
		
		List<PageName> latestVersionNamesEditable = new ArrayList<>();
		List<PageName> latestVersionNamesUneditable = new ArrayList<>();
		
		collectPageNames(context, jreq, ModerationMode.DRAFT,
				updateTargetMsg, latestVersionNamesEditable, latestVersionNamesUneditable, true);
		
		//Note: EntryOutOfRangeException will never occur if editing latest version
		String latestVersionTitleName;
		try {
			if (updateTargetMsg.isWarpedToLatest()) {
				// The edit version's title name gives the equivalent result here (adjusted for case)
				// without reloading the entry info.
				latestVersionTitleName = newEdit.getEditVersionTitleName();
			} else {
				latestVersionTitleName =
						PageNameUtil.getPageNameFromTitleHtml(
								Engine.meta.getEntryInfo(newEdit.getEditVersionTargetId().getFqid(), true)
								           .getEntry(jreq)
								           .getTitle());
			}
		} catch (EntryOutOfRangeException e) {
			Debug.logSevere(e, "EntryOutOfRangeException on lookup of original ID?");
			// A failed lookup only leaves the latest title name null; the page names are still
			// stored.
			latestVersionTitleName = null;
		}
		
		// States are built from the edit version's editable names only, and an empty result passes
		// false as the first flag to setNameLinkData.
		List<PageNameState> editVersionPageNameStates =
				getPageNameStates(editVersionNamesEditable, newEdit.getProject(), newEdit.getTitle().trim(), !newEdit.isJumpRev());
		if (Debug.edit.enabled()) {
			Debug.edit.println("Initial Edit Version Name States: " + PageNameState.displayCurrentNames(editVersionPageNameStates));
		}
		
		newEdit.setOriginalPageNames(editVersionNamesEditable, editVersionNamesUneditable,
				latestVersionNamesEditable, latestVersionNamesUneditable,
				latestVersionTitleName);
		
		newEdit.updateLinkByNameFlags();
		newEdit.setNameLinkData(!editVersionPageNameStates.isEmpty(), editVersionPageNameStates, null);
	}
	
	private static final void collectPageNames(Context context, JournalRequest_ jreq,
			ModerationMode mode, EntryInfo<?, ?, ?, ?, ?, ?, ?> updateTargetMsg,
			List<PageName> editable, List<PageName> uneditable,
			boolean applyCorrections){
		List<? extends PageName_> allNames = updateTargetMsg.getPageNames(mode, jreq.getRequestModerationParameters(), applyCorrections);
		
		for (PageName_ pn : allNames) {
			// A name is editable when the user may manage names in its project; every other name
			// is kept as uneditable.
			if (context.getSecurityManager().checkManageNamesQ(pn.getProject())) {
				editable.add(pn);
			} else {
				uneditable.add(pn);
			}
		}
		
		Collections.sort(editable);
		Collections.sort(uneditable);
	}

	/**
	 * Numbers are given consecutively to kept names only, so a skipped name uses no number.
	 * Example: names A, B (invalid project) and C give state 0 for A and 1 for C.
	 */
	private static List<PageNameState> getPageNameStates(List<PageName> editable, Project entryProj, String title, boolean useCurrentName) {
		List<PageNameState> pageNameStates = new ArrayList<>();
		
		int nextPNNum = 0;
		for (PageName pageName : editable) {
			PageNameState pageNameState =
			createPageNameState(pageName, entryProj, title, useCurrentName, nextPNNum);
			if (pageNameState != null) {
				pageNameStates.add(pageNameState);
				nextPNNum++;
			}
		}
		
		return pageNameStates;
	}

	private static final PageNameState createPageNameState(PageName pn, Project entryProj, String title, boolean useCurrentName, int nextPNNum) {
		// Falls back to the stored name when no current name is present.
		String curName = useCurrentName ? pn.getCurrentName() : pn.getName();
		if (curName == null) {
			curName = pn.getName();
		}

		Project p = pn.getProject();
		
		// A null project is kept and shown as "*"; only a non-null invalid project drops the name.
		if (p != null && !p.isValid()) {
			return null;
		}

		// The name counts as the title's name when it belongs to the entry's project and equals
		// the trimmed title exactly.
		boolean curIsTitle = entryProj.equals(p) && curName.equals(title);

		return new PageNameState(nextPNNum, curName, null, p != null ? p.getName() : "*", false, curIsTitle, false);
	}
}
