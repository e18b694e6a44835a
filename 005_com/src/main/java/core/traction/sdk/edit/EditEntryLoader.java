/*
 * Prepares an existing entry for editing and fills a `NewEdit_` with its editable state.
 * `getTargetEntryInfo` picks the version to edit and loads its entry info, and
 * `getJournalRequestForEdit` builds a request whose renderer is "textedit" or "htmledit".
 * `loadEntry` turns that entry info into the edit rendering, then loads properties, attachments,
 * relationships and page names. Two lists gathered along the way are stored at the end: the
 * entry-level labels from the title, and the rs expressions from labels and relationships. For
 * rich text, each item's rs data goes into a `traction_rs` attribute; for plain text, it is placed
 * in front of the item's text.
 */
package core.traction.sdk.edit;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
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
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.PageNameUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EditEntryFormat;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.AbstractItem;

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
import tsi.util.RsExpressionUtil;

/**
 * Helper methods for loading an entry for editing.
 */
public final class EditEntryLoader {

   public static final String RS_EXPRESSION_ATTRIBUTE_NAME = "traction_rs";

   /**
    * Exact mode edits the requested version itself. Otherwise the latest version this user can see
    * is chosen, and permission checks run only when `testPermissions` is set.
    */
   public static final EditTargetInfo getTargetEntryInfo(final Context context, final TractionId requestedTarget, final boolean exactEntry, final boolean testPermissions) throws AuthenticationException, EntryOutOfRangeException {
      if (requestedTarget == null) {
         throw new NoTargetMessageException(i18n.core("editentry_no_edit_target_message"));
      }

      EditTargetInfo ret = new EditTargetInfo();
      // The original ID identifies the entry across all its versions; `targetId` below is the
      // specific version edited.
      ret.targetOriginalId = (TractionId_)requestedTarget.getOriginal();
      boolean warpToLatest;
      if (exactEntry) {
         if (testPermissions) {
            context.getSecurityManager().checkEditExactX(requestedTarget);
         }
         ret.targetId = (TractionId_)requestedTarget;
         warpToLatest = false;
         Debug.edit.println("Editing exact version ", ret.targetId, " of entry ", ret.targetOriginalId);
      } else {
         if (testPermissions) {
            context.getSecurityManager().checkEditX(ret.targetOriginalId);
         }
         long originalFQID = ret.targetOriginalId.getFqid();
         long latestFQID = Engine.meta.getLatest(originalFQID);
         long latestVisibleFQID = Engine.meta.getLatestVisible(originalFQID, context.getSecurityManager());
         Debug.edit.println("Lastest visible FQID for the entry being edited is ", latestVisibleFQID);
         // There are three outcomes. With no visible version, or when the latest version is
         // visible, editing starts from the original ID and warps to the latest version. Otherwise
         // the latest visible version is edited without warping, and the result records that later
         // versions this user cannot see exist.
         if (latestVisibleFQID == -1) {
            // this user has no visible versions
            ret.targetId = ret.targetOriginalId;
            warpToLatest = true;
            Debug.edit.println("Editing from latest version of entry ", ret.targetId, " (there are no non-hidden versions).");
         } else if (latestVisibleFQID == latestFQID) {
            ret.targetId = ret.targetOriginalId;
            warpToLatest = true;
            Debug.edit.println("Editing from latest version of entry ", ret.targetId);
         } else {
            ret.targetId = Engine.atoms.getEntryId(latestVisibleFQID);
            warpToLatest = false;
            ret.editingLatestPublishedHasLaterDrafts = true;
            if (Debug.edit.enabled()) {
               Debug.edit.println("Editing from latest VISIBLE version of entry ", ret.targetId, " indicating that " +
                     "this user cannot see the latest version ", Engine.atoms.getEntryId(latestFQID));
            }
         }
      }
      // The warp flag set above decides whether the loaded info jumps to the latest version; a
      // null result means the version could not be loaded and is fatal.
      ret.updateTargetMsg = Engine.meta.getEntryInfoForEdit(ret.targetId.getFqid(), warpToLatest);
      if (ret.updateTargetMsg == null) {
         throw new TractionRuntimeException("Could not find and load the entry " + ret.targetId +
            " for editing.");
      }

      return ret;
   }

   public static final JournalRequest_ getJournalRequestForEdit(final Context context,
         final NewContentEntry.ContentFormat requestedContentFormat)
   {
      return getJournalRequestForEdit(context, requestedContentFormat, false);
   }

   public static final JournalRequest_ getJournalRequestForEdit(final Context context,
         final NewContentEntry.ContentFormat requestedContentFormat, final boolean targetEntryKnownToBeTextOnly)
   {
      // Starts from a clean request, so only the renderer and edit entry format chosen here apply.
      JournalRequest_ jreq = (JournalRequest_) context.createCleanJournalRequest();
      jreq.setRenderer(getRendererNameForEdit(context, requestedContentFormat, targetEntryKnownToBeTextOnly));
      jreq.setEntryFormat(new EditEntryFormat());
      return jreq;
   }

   static final String getRendererNameForEdit(final Context context,
         final NewContentEntry.ContentFormat requestedContentFormat, final boolean targetEntryKnownToBeTextOnly)
   {
      // Text-only entries always use the plain text editor, whatever format was requested.
      if (targetEntryKnownToBeTextOnly) {
         return "textedit";
      }
      // A null format counts as `UNSPECIFIED`, which falls back to the user's rich text
      // preference, for example NEVER gives "textedit".
      NewContentEntry.ContentFormat format = requestedContentFormat != null ? requestedContentFormat : NewContentEntry.ContentFormat.UNSPECIFIED;
      return switch (format) {
         case HTML -> "htmledit";
         case TEXT -> "textedit";
         case UNSPECIFIED -> getDefaultEditRenderer(context);
      };
   }

   /**
    * Load the appropriate editable content of the entry to edit from the current editing version.
    */
   public static final <I extends AbstractItem<?>> void loadEntry(final Context context, final NewEdit_ newEdit, final EntryInfo<?, ? extends AbstractEntry<?, ?, I, ?, ?, ?, ?, ?>, ?, I, ?, ?, ?> updateTargetMsg, final JournalRequest_ jreq, final boolean contentOnly) {
      // The rendering is always built; the remaining loading steps are skipped in content-only
      // mode.
      AbstractEntry<?, ?, I, ?, ?, ?, ?, ?> e = updateTargetMsg.getEntry(jreq);

      List<String> otherRsExprs = new ArrayList<String>();
      List<TractionId> editableEntryLevelEntryLabels = new ArrayList<TractionId>();
      newEdit.setRendering(getEditRendering(updateTargetMsg, e, jreq, editableEntryLevelEntryLabels, otherRsExprs, newEdit.getProject()));

      // On this early return, the labels and rs expressions collected during rendering are never
      // stored on `newEdit`.
      if (contentOnly) {
         return;
      } else {
         loadEntryProperties(newEdit, updateTargetMsg, e);
         loadAttachments(newEdit, updateTargetMsg, e);
         // Relationships and page names are loaded for every type except 17. Relationship loading
         // adds further expressions to `otherRsExprs` before they are stored.
         if (updateTargetMsg.getType() != 17) {
            loadRelationships((Context_) context, newEdit, updateTargetMsg, otherRsExprs);
            loadPageNames(newEdit, context, jreq, updateTargetMsg);
         }
      }

      /*
       * now save stuff from above.
       */
      newEdit.setEntryLabels(editableEntryLevelEntryLabels);
      newEdit.setRsExp(otherRsExprs);
   }

   public static final <I extends AbstractItem<?>> EditRendering getEditRendering(final EntryInfo<?, ? extends AbstractEntry<?, ?, I, ?, ?, ?, ?, ?>, ?, I, ?, ?, ?> updateTargetMsg,
         final AbstractEntry<?, ?, I, ?, ?, ?, ?, ?> e, final JournalRequest_ jreq, final List<TractionId> editableEntryLevelEntryLabels, final List<String> otherRsExprs, final Project entryProject)
   {
      final EditRendering ret = new EditRendering(e.getTractionId());

      // There is always at least one item, the title.
      Iterator<I> editItems = Iterators.filter(e.rawItemIterator(), AbstractItem::includeInEditRendering);

      // The first item that survives `includeInEditRendering` is the title. Entry-level labels and
      // rs expressions from the caller's lists are filled only from this item.
      I titleitem = editItems.next();
      ret.setTitle(titleitem.getContent());

      // Add the title labels to the editing models and save them.
      Set<LabelName> editableTitleLabels = new LinkedHashSet<LabelName>();
      updateTargetMsg.loadLabelsForEdit(jreq.ctx, titleitem, editableTitleLabels, editableEntryLevelEntryLabels, otherRsExprs);
      ret.addTitleItemLabelNames(editableTitleLabels);

      // Loop through all of the content items.
      final boolean usingRichText = "htmledit".equals(jreq.getRenderer());
      List<TractionId> editableEntryLabels = new ArrayList<>();
      StringBuilder itemRendering;
      int split, tagStart, tagEnd, tagNameEnd;
      while (editItems.hasNext()) {
         I curitem = editItems.next();
         String curtext = curitem.getContent().trim();
         itemRendering = new StringBuilder();

         List<String> otherItemRsExprs = new ArrayList<String>();
         Set<LabelName> editableLabels = new LinkedHashSet<LabelName>();
         // Each item loads its own labels and rs expressions into fresh collections, so nothing
         // carries over from one item to the next.
         editableEntryLabels.clear();
         updateTargetMsg.loadLabelsForEdit(jreq.ctx, curitem, editableLabels, editableEntryLabels, otherItemRsExprs);

         if (usingRichText) {
            // When the parser wants this text wrapped in a paragraph, a new `<p>` tag is created
            // to carry the attribute.
            if (ParserConfiguration.getInstance().shouldEncloseInParagraphTags(curtext)) {
               itemRendering.append("<p ");
               addItemRsForRichText(curitem, editableLabels, otherItemRsExprs, entryProject, itemRendering);
               itemRendering.append('>');
               itemRendering.append(curtext);
               itemRendering.append("</p>");
            } else {
               /*
                * Add the rendering scripting.  We want to try to place the information
                * inside the first tag of a rich text item.
                */
               tagStart = curtext.indexOf("<");
               // Example: for "<div class=x>hi</div>", `tagNameEnd` is 4 and `tagEnd` is 12, so
               // the split is 4 and the attribute is inserted after "<div". For "<b>x</b>" there
               // is no space, so the split falls to `tagEnd` = 2, just before ">".
               tagEnd = curtext.indexOf(">");
               tagNameEnd = curtext.indexOf(" ", tagStart);
               if (tagNameEnd != -1 && tagEnd >= tagNameEnd) {
                  split = tagNameEnd;
               } else {
                  split = tagEnd;
               }
               // A split of -1 means no ">" was found, and no space before it that could be used.
               if (split >= 0) {
                  itemRendering.append(curtext, 0, split);
                  itemRendering.append(' ');
                  addItemRsForRichText(curitem, editableLabels, otherItemRsExprs, entryProject, itemRendering);
                  // Because the split sits on the space or ">", the rest of the tag is appended
                  // unchanged after the inserted attribute.
                  itemRendering.append(curtext, split, curtext.length());
               } else {
                  /*
                   * There is no tag at all or at least none that start the text.
                   * Just dump the rendering and the text.
                   */
                  itemRendering.append(curtext);
               }
            }
         } else {
            /*
             * This is plan text editing.  Add the rendering info at the front of each
             * text item because we don't have any attributes to leverage.  We will also
             * need to add these information at the front for any other references back
             * into the rsexpressions.
             */
            addItemRsForPlainText(curitem, otherItemRsExprs, entryProject, itemRendering);
            // Plain text gets only the item marker and the rs blocks; the item's editable labels
            // are not written in this mode.
            itemRendering.append(curtext);
         }
         // Items are separated by a blank line, and nothing follows the last one.
         if (editItems.hasNext()) {
            itemRendering.append("\r\n\r\n");
         }

         Debug.edit.println("Final Edit Rendering: ", itemRendering);
         // Renderings are keyed by item ID, so each item's edited text can be matched back to its
         // item.
         ret.addItemRendering(curitem.getId(), itemRendering.toString());
      }
      return ret;
   }

   public static final String getDefaultEditRenderer(final Context context) {
      // SUPPORTED defers to `richTextSupported`, which checks both the browser and the skin.
      return switch (context.getUser().getUserPreferences(context).getRichTextEditPreference()) {
         case NEVER -> "textedit";
         case ALWAYS -> "htmledit";
         case SUPPORTED -> richTextSupported(context) ? "htmledit" : "textedit";
      };
   }

   private static final boolean richTextSupported(Context context) {
      // Both conditions must hold: the user agent must report `richtext_edit_ok`, which defaults
      // to false, and the skin configuration must not turn it off, which defaults to true.
      if (NativeTypeConversion.stringToBoolean(context.getUserAgent().getProperty("richtext_edit_ok"), false) &&
            SimpleProperties.loadBoolean(context.getViewAssembly().getSkin().getConfiguration(), "richtext_edit_ok", true))
      {
         return true;
      }
      return false;
   }

   private static final void addItemRsForRichText(final AbstractItem<?> curitem, final Collection<LabelName> editableLabels, final List<String> otherItemRsExprs, final Project entryProject, final StringBuilder itemRendering) {
      // The attribute value is built from the item marker, then the label expressions, then one
      // internal block for each other expression, all inside one quoted value.
      itemRendering.append(RS_EXPRESSION_ATTRIBUTE_NAME);
      itemRendering.append("=\"");
      HtmlUtil.printTagAttributeValue(itemRendering, RsExpressionUtil.getItemMarker(curitem));
      HtmlUtil.printTagAttributeValue(itemRendering, RsExpressionUtil.getItemLabelsRsExpressions(editableLabels, entryProject));
      for (String otherExpr : otherItemRsExprs) {
         HtmlUtil.printTagAttributeValue(itemRendering, RsExpressionUtil.getInternalRsBlock(otherExpr));
      }
      itemRendering.append('"');
   }

   private static final void addItemRsForPlainText(final AbstractItem<?> curitem, final List<String> otherItemRsExprs, final Project entryProject, final StringBuilder itemRendering) {
      // The marker comes first so that the rs blocks after it belong to this item.
      itemRendering.append(RsExpressionUtil.getItemMarker(curitem));
      // add all of the rs block info on this item
      for (String otherExpr : otherItemRsExprs) {
         itemRendering.append(RsExpressionUtil.getInternalRsBlock(otherExpr));
      }
   }

   private static final void loadEntryProperties(final NewEdit_ newEdit, final EntryInfo<?,?,?,?,?,?,?> updateTargetMsg, final Entry entry) {
      GetProperty existingProperties = entry.getProperties();
      GetPutProperty newProps = newEdit.getOriginalProperties();
      /*
       * edit_desc and _class are not treated as normal properties when dealing with this edit.
       */
      final Set<String> implicitProperties = ImmutableSet.of("edit_desc", "_class");
      // The two implicit property names are passed alongside the existing properties, so they are
      // handled apart from the other copied properties.
      newProps.putProperties(existingProperties, implicitProperties);
      // Text-only entries are edited with automatic line wrapping turned on.
      newEdit.setAutomaticLineWrappingActive(entry.isTextOnly());
      newEdit.setHeaderVolume(entry.getMetadataDisplayVolume());
      newEdit.setOriginalEntryClass(getOriginalEntryClass(updateTargetMsg));
   }

   private static final EntryClass getOriginalEntryClass(final EntryInfo<?,?,?,?,?,?,?> updateTargetMsg) {
      String customTypeName = null;
      String classPropertyValue = null;
      Iterable<? extends EntryInfo<?,?,?,?,?,?,?>> versions = updateTargetMsg.getHistory();
      // Erased versions are skipped, and the values kept are those of the last non-erased version
      // in the history order. If every version is erased, both values stay null.
      for (EntryInfo<?,?,?,?,?,?,?> historic : versions) {
         if (historic.isErased()) {
            continue;
         }
         customTypeName = historic.getCustomEntryType();
         classPropertyValue = historic.getProperties().getProperty("_class");
      }
      return ConfigurationManager.getEntryClasses().getEffectiveEntryClass(customTypeName, classPropertyValue);
   }

   private static final void loadAttachments(final NewEdit_ newEdit, final EntryInfo<?,?,?,?,?,?,?> updateTargetMsg, final Entry entry) {
      /*
       * save the new attachment data objects in the saved data model.
       */
      List<FileData> originalAttachments = new ArrayList<FileData>();
      int nextAttach;
      try {
         // The next attachment number minus one is the highest number already in use, taken from
         // the latest version so that attachments added in later versions are counted.
         nextAttach = Engine.meta.getEntryInfo(Engine.meta.getLatest(updateTargetMsg.getFqid()), false).getNextAttachmentNumber() - 1;
      } catch (EntryOutOfRangeException eore) {
         Debug.logWarning(eore, "Unexpected error retrieving latest version to get next attachment number");
         // If the latest version cannot be loaded, the number is taken from the version being
         // edited instead.
         nextAttach = updateTargetMsg.getNextAttachmentNumber() - 1;
      }
      for (AttachmentIterator attachments = entry.getAttachments(); attachments.hasNext(); ) {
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
         // This keeps the highest number seen. For example, a stored next number of 5 gives 4, and
         // attachments numbered 2 and 7 raise it to 7.
         if (nextAttach < attachmentNumber) {
            nextAttach = attachmentNumber;
         }
      }
      newEdit.setOriginalAttachments(originalAttachments, nextAttach);
   }

   private static final void loadRelationships(final Context_ context, final NewContentEntry newEntry, final EntryInfo<?,?,?,?,?,?,?> updateTargetMsg, final List<String> otherRsExprs) {
      List<NewRelationship> editableRelationships = new ArrayList<NewRelationship>();
      // Relationship loading also appends rs expressions to the shared list, which `loadEntry`
      // stores afterwards.
      updateTargetMsg.loadRelationshipsForEdit(context, editableRelationships, otherRsExprs);
      newEntry.setRelationships(editableRelationships);
   }

   private static final void loadPageNames(final NewEdit_ newEdit, final Context context, final JournalRequest_ jreq, final EntryInfo<?,?,?,?,?,?,?> updateTargetMsg) {
      /*
       * now load the page names
       */
      List<PageName> editVersionNamesEditable = new ArrayList<PageName>();
      List<PageName> editVersionNamesUneditable = new ArrayList<PageName>();
      // Edit version names use PUBLISH mode for a published version and DRAFT mode otherwise.
      // Corrections are applied unless this is a jump revision.
      collectPageNames(context, jreq, (updateTargetMsg.isPublished() ? ModerationMode.PUBLISH : ModerationMode.DRAFT), updateTargetMsg, editVersionNamesEditable, editVersionNamesUneditable, !newEdit.isJumpRev());

      // get the editable and uneditable names for the latest version
      List<PageName> latestVersionNamesEditable = new ArrayList<PageName>();
      List<PageName> latestVersionNamesUneditable = new ArrayList<PageName>();
      // The latest version's names are always read in DRAFT mode with corrections applied.
      collectPageNames(context, jreq, ModerationMode.DRAFT, updateTargetMsg, latestVersionNamesEditable, latestVersionNamesUneditable, true);

      String latestVersionTitleName;
      try {
         // When warped to latest, the version being edited is the latest, so its own title name is
         // reused. Otherwise the draft of the edit target is loaded and its title is converted to
         // a page name.
         if (updateTargetMsg.isWarpedToLatest()) {
            latestVersionTitleName = newEdit.getEditVersionTitleName();
         } else {
            // get the title page name from the draft
            latestVersionTitleName = PageNameUtil.getPageNameFromTitleHtml(Engine.meta.getEntryInfo(newEdit.getEditVersionTargetId().getFqid(), true).getEntry(jreq).getTitle());
         }
      } catch (EntryOutOfRangeException e) {
         // If the lookup fails, the latest title name is left null instead of aborting the load.
         Debug.logSevere(e, "EntryOutOfRangeException on lookup of original ID?");
         latestVersionTitleName = null;
      }

      // get the states of the current page names
      List<PageNameState> editVersionPageNameStates = getPageNameStates(editVersionNamesEditable, newEdit.getProject(), newEdit.getTitle().trim(), !newEdit.isJumpRev() /* follow initial edit name rules */);

      if (Debug.edit.enabled()) {
         Debug.edit.println("Initial Edit Version Name States: " + PageNameState.displayCurrentNames(editVersionPageNameStates));
      }

      // Only the editable names of the edit version are turned into states; the uneditable ones
      // are stored here for reference only.
      newEdit.setOriginalPageNames(editVersionNamesEditable, editVersionNamesUneditable, latestVersionNamesEditable, latestVersionNamesUneditable, latestVersionTitleName);

      newEdit.updateLinkByNameFlags();

      // Name linking is turned on only when at least one editable page name state exists.
      newEdit.setNameLinkData(
            !editVersionPageNameStates.isEmpty(),
            editVersionPageNameStates,
            null);
   }

   private static final void collectPageNames(final Context context, final JournalRequest_ jreq, final ModerationMode mode, final EntryInfo<?,?,?,?,?,?,?> updateTargetMsg, List<PageName> editable, List<PageName> uneditable, boolean applyCorrections) {
      // note: duplicates are not filtered out here.
      List<? extends PageName_> allNames = (List<? extends PageName_>) updateTargetMsg.getPageNames(mode, jreq.getRequestModerationParameters(), applyCorrections);
      // Names are split by whether this user may manage names in the name's project.
      for (PageName_ pn : allNames) {
         if (context.getSecurityManager().checkManageNamesQ(pn.getProject())) {
            editable.add(pn);
         } else {
            uneditable.add(pn);
         }
      }

      /*
       * sort again just to be on the safe side
       */
      Collections.sort(editable);
      Collections.sort(uneditable);
   }

   /**
    * @return a list of the PageNameState object for the current
    *         pagenames in this entry.
    */
   private static List<PageNameState> getPageNameStates(List<PageName> editable, final Project entryProj, final String title, final boolean useCurrentName) {
      // Numbers are assigned from 0 and only to names that produce a state. For example, names A,
      // B and C, where B's project is invalid, give A=0 and C=1.
      List<PageNameState> pageNameStates = new ArrayList<PageNameState>();

      int nextPNNum = 0;
      for (PageName pageName : editable) {
         PageNameState pageNameState = createPageNameState(pageName, entryProj, title, useCurrentName, nextPNNum);
         if (pageNameState != null) {
            pageNameStates.add(pageNameState);
            nextPNNum++;
         }
      }

      return pageNameStates;
   }

   /**
    * Create a PageNameState, or null if the name's project is not valid.
    */
   private static final PageNameState createPageNameState(PageName pn, final Project entryProj, final String title, final boolean useCurrentName, int nextPNNum) {
      // Outside jump revisions the current name is preferred, and a missing current name falls
      // back to the stored name.
      String curName = useCurrentName ? pn.getCurrentName() : pn.getName();
      if (curName == null) {
         curName = pn.getName();
      }
      Project p = pn.getProject();

      /*
       * we can't edit nameitems in an invalid project. if something was dumped in from another store
       * this may actually happen and we want to protect ourselves to avoid NPEs later on.
       */
      if (p != null && !p.isValid()) {
         // A name in an invalid project gets no state and uses up no number; a name with no
         // project is still kept.
         return null;
      }
      // we can't simply compare pn.getName() to $title because the pn.getName()'s w/whitespace and slashes
      // have been replaces with '_', so if 1) pn.getName() == 'remove/this' and 2) $title == 'remove_this'
      // then pn.getName() != $title
      boolean curIsTitle = entryProj.equals(p) && curName.equals(title);
      // A name without a project gets "*" as its project name. It counts as the title only when it
      // is in the entry's own project and matches the trimmed title exactly.
      return new PageNameState(nextPNNum, curName, null, (p != null ? p.getName() : "*"), false, curIsTitle, false);
   }
}
