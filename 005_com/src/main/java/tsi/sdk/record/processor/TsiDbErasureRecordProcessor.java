package tsi.sdk.record.processor;

import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.RequestContext;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.TractionIdField;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.event.EntryNotifier_;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;
import tsi.item;
import tsi.journal.TsiDbEntryInfo;
import tsi.pagenamehistory;
import tsi.pump.Inflator;
import tsi.pump.SingleRecatRec;
import tsi.sdk.JournalRequest_;
import tsi.sdk.edit.SingleReclassifyOperation;
import tsi.sdk.edit.SingleReclassifyRemoveLabel;
import tsi.tsiDb;
import tsi.view.URLspec;

/**
 * Processes requests to erase entries.
 */
public class TsiDbErasureRecordProcessor extends TsiDbContentEntryRecordProcessor<ErasureRecord> {
  /**
   * Every entry ID that will get an excise line in the content, including the stripped replacement
   * versions added when all versions of an entry are erased.
   */
  private final ArrayList<TractionId> allTargets = new ArrayList<TractionId>();
  /**
   * Link markup for the stripped replacement entries, appended after the record content by
   * getContent.
   */
  private final StringBuilder extraContent = new StringBuilder();

  public TsiDbErasureRecordProcessor(ErasureRecord record, TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
    super(record,journalInfo, jreq);
  }

  /**
   * Requested erase targets grouped by the string form of the original entry's ID, so all versions
   * of one entry are judged together.
   */
  private final HashMap<String, ArrayList<TsiDbEntryInfo>> baseId2targets = new HashMap<>();
 
  /**
   * Creates a {@link TsiDbEntryInfo} for the {@link TractionId targetID}, or returns null if that is not possible.
   */
  private TsiDbEntryInfo getTargetTsiEntry(TractionId id) {
    // Null or invalid IDs, and any failure building the info, come back as null instead of
    // throwing.
    if (id != null && id.isValid()) {
      try {
        return new TsiDbEntryInfo(id.getFqid(), false);
      } catch (Exception e) {
        return null;
      }
    } else {
      return null;
    }
  }

  private void setupErase(TractionId id) {
    // strip any item, as that doesn't apply to erasures
    id = id.removeItem();
    
    TsiDbEntryInfo exactTarget = getTargetTsiEntry(id);
    if (exactTarget == null) {
      return;
    }
    // The key is the original (first) version's ID, so every version of the same entry shares one
    // bucket.
    String baseId = (atoms().getEntryId(Engine.meta.getOriginal(id.getFqid()))).toString();
    ArrayList<TsiDbEntryInfo> targets4fqid = baseId2targets.get(baseId);
    
    if (exactTarget.isErased()) {
      Debug.records.println("[TsiErasureRecordProcessor] ",id, " is already marked as erased!");
      return;
    }
    if (targets4fqid == null) {
      // Initialize list
      targets4fqid = new ArrayList<>();
      targets4fqid.add(exactTarget);
      baseId2targets.put(baseId, targets4fqid);
      Debug.records.println("[TsiErasureRecordProcessor] Adding the exact entry ", id," to the list of entries to be erased, and initializing the targets for the base ", baseId);
      allTargets.add(id);
    } else if (targets4fqid.contains(exactTarget)) {
      Debug.records.println("[TsiErasureRecordProcessor] ", id, " has already been added to the list of erase targets for the base ", baseId);      
    } else {
      targets4fqid.add(exactTarget);
      Debug.records.println("[TsiErasureRecordProcessor] Adding the exact entry ", id, " to the list of entries to be erased for the base ", baseId);
      allTargets.add(id);
    }
  }

  @Override
  protected void setupOperations() throws SubmitException {
    super.setupOperations();
    // Targets are resolved and grouped before any posting, so all-versions detection sees every
    // requested version.
    for(TractionIdField t : record.target) {
      setupErase(atoms().getEntryId(atoms().getProject(t.project.id), t.entry));
    }
    
    // it's possible that the actual targets have some holes, so if we're doing
    // them all, we have to separate the cases.
    
    for (Map.Entry<String, ArrayList<TsiDbEntryInfo>> cur : baseId2targets.entrySet()) {
      ArrayList<TsiDbEntryInfo> targets4fqid = cur.getValue();
      
      if (targets4fqid.isEmpty()) {
        // nothing was marked for this base ID
        Debug.records.println("[TsiErasureRecordProcessor] There were no versions for base ID ", cur.getKey(), " marked for erasure.");
        continue;
      }
      
      // are any of them there?
      boolean eraseAnyVersions = false;
      
      // Any target's history serves, since all targets in this bucket share one original entry.
      List<TsiDbEntryInfo> currentHistory = targets4fqid.get(0).getHistory();
      boolean erasingAllVersions = true;
      List<TractionId> anyVersionsToErase = new ArrayList<>();
      // Erased versions are skipped, so an entry counts as fully erased once every remaining live
      // version is targeted.
      for(TsiDbEntryInfo extantVersion : currentHistory) {
        if (extantVersion.isErased()) {
          // no op
          continue;
        }
        
        if (targets4fqid.contains(extantVersion)) {
          eraseAnyVersions = true;
          anyVersionsToErase.add(atoms().getEntryId(extantVersion.getFqid()));
        } else {
          erasingAllVersions = false;
        }
      }
      
      // we could have an ID that exists, but that doesn't have any non-erased versions!
      // if there are no entries, don't proceed.
      if (!eraseAnyVersions) {
        Debug.records.println("There were no versions for base ID ", cur.getKey(), " marked for erasure that were not already erased.");
        continue;
      }
      
      if (erasingAllVersions) {
        // Listeners get one notice for the original ID, flagged as not exact, instead of one per
        // version.
        fireBeforeErased(anyVersionsToErase.get(0).getOriginal(), false);

        // we're deleting ALL of the versions. Strip the last version and add
        // the stripped version to the list of targets; the content update
        // will link to it.

        // we need the top-most version
        TsiDbEntryInfo info = null;
        // The highest FQID is taken as the latest version; the history is not assumed to be
        // ordered.
        for (TsiDbEntryInfo i : currentHistory) {
          if (info == null) {
            info = i;
          } else if (i.getFqid() > info.getFqid()) {
            // we've found a higher FQID!
            info = i;
          }
        }
        entry msg = info.getMsg();
        
        // Strip the existing label categories
        TractionId lastVersionId = Engine.atoms.getEntryId(info.getFqid());
        // Labels are removed first so the stripped content is posted against an entry with no
        // label categories; null means there were none to remove or the post failed.
        TractionId recatId = strip_labels(lastVersionId, msg);
        if (recatId != null) {
          Debug.erase.println("[TsiErasureRecordProcessor] Stripped labels (",recatId,")");
        }

        // Strip the existing name history, and write the STRIPPED content.
        TractionId stripContentId = strip_content(lastVersionId, msg);
        Debug.erase.println("[TsiErasureRecordProcessor] Stripped content (",stripContentId,")");
        if (stripContentId == null) {
          continue;
        }

        // The stripped version is excised too, and also linked from the extra content.
        allTargets.add(stripContentId);
        
        try {
          // The stripped version is added to this in-memory history only; a range failure is
          // ignored because nothing else reads it here.
          currentHistory.add(new TsiDbEntryInfo(stripContentId.getFqid(), false));
        } catch (EntryOutOfRangeException e) {
          // the stripped version is only recorded in the local history; ignore failures
        }

        extraContent.append("[[ /");
        extraContent.append("It3y3It");
        extraContent.append(" link ");
        extraContent.append(stripContentId);
        extraContent.append(" '#' ]]");
        continue;
      }
      
      // notify listeners for each exact version being erased
      for(TractionId versionTarget : anyVersionsToErase) {
        fireBeforeErased(versionTarget, true);
      }
    }
  }
  
  private final void fireBeforeErased(TractionId id, boolean exactVersion) {
    // if nobody is listening, bail out.
    if (EntryNotifier_.beforeErase == null) {
      return;
    }

    URLspec url = new URLspec();
    url.setUserContext(jreq.ctx);
    
    EntryNotifier_.beforeErase
      .notify(jreq.ctx, 
          jreq.ctx.user(), 
          id, 
          null, 
          url.getUrlgen().singleEntryPlain(id) + "&userid=" + 
          jreq.ctx.getUser().getId() + "&exact=" + 
          exactVersion);
  }
  

  private TractionId strip_content(TractionId id, entry msg){
    // The new entry reuses the target's entry number, so it posts as a later version of the same
    // entry.
    entry update = entry.newEntry(record.user.id, 3, id.getEntry(), 0);
    String removeNamesRS = getRemoveAllNamesRSExpressions(id);
    Debug.erase.println("[TsiErasureRecordProcessor] Removing names for erasure target ",id,": ",removeNamesRS);
    item it = new item(update);
    
    it.setTextRaw(removeNamesRS);
    update.appendItemRaw(it);

    entry rete = tsiDb.postRecord(update, (short) id.getProject().getId(), 6, null, jreq);
    // An FQID of -1 from the post is treated as a failure and reported as null, as in strip_labels.
    if (rete.getFqid() == -1) {
      return null;
    }
    TractionId ret = Engine.atoms.getEntryId(rete.getFqid());
    // The stripped version is recorded in the erasure record's tracking property.
    addToTrackingProperties(ret);
    return ret;
  }
  
  private String getRemoveAllNamesRSExpressions(TractionId id) {
    ArrayList<pagenamehistory> existingNameHistory = null;
    
    try {
      // A read failure is treated the same as having no name history.
      existingNameHistory = tsiDb.Meta.pn.getPageNames(id.getFqid(), 0, true);
    } catch (IOException | EntryOutOfRangeException e)  {}
    
    if(existingNameHistory == null) {
      existingNameHistory = new ArrayList<>();
    }
    
    if(!existingNameHistory.isEmpty()) {   
      ArrayList<PageName> entryNames = new ArrayList<>();
      for(pagenamehistory cur : existingNameHistory) {
        entryNames.add(Engine.atoms.getHistoricName(cur.name, cur.targetNameId, (RequestContext) null));       
      }
      
      StringWriter removeNameExpressions = new StringWriter();
      try {
        NewEdit_.writeRemoveAllNameRSExpressions(entryNames, removeNameExpressions);
      } catch (IOException e) {
      }
      return removeNameExpressions.toString();
    } else {
      // With no name history the stripped item has empty text.
      return "";
    }
  }

  private TractionId strip_labels(TractionId id, entry msg){
    StringBuilder sb = new StringBuilder();
    sb.append("[[/token sreclasstitle]]\n\n[[/token sreclassbody]]");
    sb.append("\n\n");

    ArrayList<Integer> itemIds = new ArrayList<Integer>();
    ArrayList<ArrayList<String>> allAdds = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> allRems = new ArrayList<ArrayList<String>>();
    ArrayList<SingleReclassifyOperation> ops = new ArrayList<SingleReclassifyOperation>();
    
    int sz = msg.getNumItems();
    for (int i = 0; i < sz; i++){
      item curitem = msg.getItemAt(i);
      // Items with no label categories are skipped entirely and do not appear in itemIds.
      Vector<Integer> catlist = curitem.catlist;
      int csz = catlist != null ? catlist.size() : 0;
      if (csz != 0){
        itemIds.add(curitem.itemId);
        ArrayList<String> rems = new ArrayList<String>();
        for (int j = 0; j < csz; j++){
          long catId = catlist.get(j).longValue();

          String rsFmt = Engine.atoms.getLabelName(catId).getRapidSelectorFormat();
          rems.add(rsFmt);
          ops.add(new SingleReclassifyRemoveLabel(curitem.itemId, rsFmt));
        }
        allRems.add(rems);
        // Each itemIds slot has an empty add list matching its remove list, so all three lists
        // stay aligned by index.
        allAdds.add(new ArrayList<String>(0));
      }
    }

    // No labels on any item means no reclassify entry is posted.
    if(ops.isEmpty()) {
      return null;
    }

    for(SingleReclassifyOperation op : ops) {
      sb.append(op.getRs(id));      
    }

    sb.append("\n\n");
    sb.append(Inflator.makeRS(SingleRecatRec.deflateAddRemove(itemIds, allAdds, allRems)));

    entry recatMsg = entry.newEntry(record.user.id, 8, id.getEntry(), 0);

    item it = new item(recatMsg);
    it.setTextRaw(sb.toString());
    recatMsg.appendItemRaw(it);

    entry rete = tsiDb.postRecord(recatMsg, (short) id.getProject().getId(), 2, null, jreq);
    
    // An FQID of -1 from the post is treated as a failure and reported as null.
    if(rete.getFqid()==-1){
      return null;
    }
    
    return Engine.atoms.getEntryId(rete.getFqid());
  }
  
  /**
   * Adds the given {@link TractionId target ID} to the list of entries to be erased. This list is kept in the
   * erasure record's properties.
   */
  private void addToTrackingProperties(TractionId id) {
    String eraseTargetPropName = PropNamespace.ns("__erase", "targets");
    // Stored as a comma-separated list of FQIDs, e.g. "120" and then "120,121".
    String newVal = record.props.get(eraseTargetPropName);
    if (newVal == null) {
      newVal = String.valueOf(id.getFqid());
    } else {
      newVal += "," + id.getFqid();
    }
    record.props.put(eraseTargetPropName, newVal);
  }

  @Override
  protected String getContent() {
    // sort the targets in *reverse* order, so the delete requests appear
    // in the path "above" the subentries, above the entries.
    Collections.sort(allTargets,TractionId_.ALPHA_PROJECT_REVERSE_NUMERIC_ENTRY_ORDER);

    StringBuilder finalContent = new StringBuilder();
    for (TractionId eID : allTargets) {
      finalContent.append("[[ /");
        finalContent.append("admin");
        finalContent.append(" ");
        finalContent.append("excise");
        finalContent.append(" ");
        // Item parts are dropped, since an excise applies to the whole entry.
        finalContent.append(eID.removeItem().toString());
      finalContent.append(" ]]");
    }
    finalContent.append(record.content);
    // append the extra content (if exists). the extra content
    // will be things such as links to new/stripped entries to
    // use as replacements for the original entries.
    if (extraContent != null) {
      // One space separates the record content from the link markup.
      finalContent.append(' ').append(extraContent);
    }
    
    return finalContent.toString();
  }
  
  @Override
  protected void postProcess(){
  }

  @Override
  protected entry createTsiEntry() {
    return entry.newEntry(record.user.id, 10, 0, 0);
  }

  @Override
  protected int getStatusFlags() {
    // mark this entry text as 'admin' (because it is);
    // and default to plain-text indexing.
    int pflags = 6;

    // if this entry text came from rich-text, then mark INDEX_RICH.
    boolean setRichTextFlag = record.richText;
    if (setRichTextFlag) {
      // Rich-text content adds bit 8 to the base flags, giving 14.
      pflags |= 8;
    }
    return pflags;
  }
}
