/*
 * Builds the journal record that erases entries. setupOperations resolves each target to a stored
 * version and groups the distinct non-erased versions by their original entry. For each group it
 * either fires one before-erase event per version, or, when every live version is targeted, fires
 * one event for the original and posts records that strip labels and names from the version with
 * the greatest FQID. getContent then emits an excise directive for every collected target,
 * including the name-strip records, followed by the record's content and the extra link text.
 * getContent only reads what setupOperations collected, so setupOperations must run first for any
 * directive to appear.
 */
package tsi.sdk.record.processor;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.RequestModerationParameters;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.record.ErasureRecord;
import core.traction.journal.record.TractionIdField;
import core.traction.sdk.edit.NewEdit_;
import core.traction.sdk.event.BeforeEraseEntryEventDispatcher;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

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

public class TsiDbErasureRecordProcessor extends TsiDbContentEntryRecordProcessor<ErasureRecord> {
    /**
     * Holds every version ID to be excised, in insertion order until getContent sorts it. It
     * contains both the requested versions and the name-strip updates posted for fully erased
     * entries.
     */
    private final ArrayList<TractionId> allTargets;
    /**
     * Holds link directives to the name-strip updates, which getContent appends after the record
     * content.
     */
    private final StringBuilder extraContent;
    /**
     * Keyed by the string form of the original entry's ID, so all versions of one entry share a
     * list. Each list holds the distinct, non-erased versions requested for erasure.
     */
    private final HashMap<String, ArrayList<TsiDbEntryInfo>> baseId2targets = new HashMap<>();

    public TsiDbErasureRecordProcessor(ErasureRecord record, TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
        super(record, journalInfo, jreq);
        allTargets=new ArrayList<TractionId>();
        extraContent=new StringBuilder();
     }

    private TsiDbEntryInfo getTargetTsiEntry(TractionId id) {
        // Null, invalid or unreadable IDs yield null. The caller skips such a null and stores
        // no target for it.
        if (id == null || !id.isValid()) return null;
        try {
            return new TsiDbEntryInfo(id.getFqid(),false);
        }
        catch(Exception e) {
            Debug.logError(e,"Entry lookup failed for "+id);
            return null;
        }
    }       

    private void setupErase(TractionId id) {
        // Item parts are dropped, so a target naming an item is treated as its whole entry
        // version.
        id=id.removeItem();
        TsiDbEntryInfo exactTarget=getTargetTsiEntry(id);
        if(exactTarget==null) return;
        // The key comes from the version's original. For example, targets naming versions 2 and 3
        // of one entry land in the same list.
        String baseId=this.atoms().getEntryId(Engine.meta.getOriginal(id.getFqid())).toString();
        ArrayList<TsiDbEntryInfo> targets4fqid=baseId2targets.get(baseId);
        // An erased version is skipped after the key is computed but before any list is created,
        // so a base whose only targets are already erased gets no map entry.
        if(exactTarget.isErased()) { Debug.records.println("[TsiErasureRecordProcessor] ",id," is already marked as erased!"); return; }
        if(targets4fqid==null) {
            targets4fqid=new ArrayList<TsiDbEntryInfo>();
            targets4fqid.add(exactTarget);
            baseId2targets.put(baseId, targets4fqid);
            Debug.records.println("[TsiErasureRecordProcessor] Adding the exact entry ",id," to the list of entries to be erased, and initializing the targets for the base ",baseId);
            allTargets.add(id);
        }
        else if(targets4fqid.contains(exactTarget)) Debug.records.println("[TsiErasureRecordProcessor] ",id," has already been added to the list of erase targets for the base ",baseId);
        else {
            targets4fqid.add(exactTarget);
            Debug.records.println("[TsiErasureRecordProcessor] Adding the exact entry ",id," to the list of entries to be erased for the base ",baseId);
            allTargets.add(id);
        }
    }
    @Override
    protected void setupOperations() throws SubmitException {
        // Base setup runs first. Each target is then resolved against the project named in its
        // field.
        super.setupOperations();

        for(TractionIdField t : record.target) setupErase(atoms().getEntryId(atoms().getProject(t.project.id),t.entry));

        for(Map.Entry<String,ArrayList<TsiDbEntryInfo>> cur : baseId2targets.entrySet()) {
            ArrayList<TsiDbEntryInfo> targets4fqid=cur.getValue();
            if(targets4fqid.isEmpty()) {
                Debug.records.println("[TsiErasureRecordProcessor] There were no versions for base ID ",cur.getKey()," marked for erasure.");
                continue;
            }
            // The history of the first requested version is used for the whole group, whose
            // members share one original.
            List<TsiDbEntryInfo> currentHistory=targets4fqid.getFirst().getHistory();
            boolean eraseAnyVersions=false;
            // Starts true and turns false when a live version outside the request is seen; erased
            // versions count neither way. For history v1, v2, v3 with targets v2 and v3, it is
            // true if v1 is erased and false otherwise, and false sends the group to the
            // per-version branch.
            boolean erasingAllVersions=true;
            List<TractionId> anyVersionsToErase=new ArrayList<>();
            for(TsiDbEntryInfo extantVersion : currentHistory) {
                if(extantVersion.isErased()) continue;
                if(targets4fqid.contains(extantVersion)) {
                    eraseAnyVersions=true;
                    anyVersionsToErase.add(this.atoms().getEntryId(extantVersion.getFqid()));
                } else erasingAllVersions=false;
            }
            if(!eraseAnyVersions) {
                Debug.records.println("There were no versions for base ID ",cur.getKey()," marked for erasure that were not already erased.");
                continue;
            }            
            // Every live version is requested, so one before-erase event is fired for the original
            // ID with false. Labels and names are then stripped from the version with the greatest
            // FQID under FQIDS_ASCENDING.
            if(erasingAllVersions) {
                if(currentHistory.isEmpty()) throw new IllegalStateException("History for "+String.valueOf(targets4fqid.getFirst())+" is empty.");
                TsiDbEntryInfo info=currentHistory.stream().max(EntryInfo.FQIDS_ASCENDING).get();
                final TractionId originalId=anyVersionsToErase.getFirst().getOriginal();
                BeforeEraseEntryEventDispatcher.BEFORE_ERASE.dispatch(jreq.ctx, originalId, false);
                entry msg = info.getMsg();
                TractionId lastVersionId=Engine.atoms.getEntryId(info.getFqid());
                // A null result means no item had labels or the post failed. The name strip below
                // still runs in either case.
                TractionId recatId=this.reclassifyToStripLabels(lastVersionId,msg);
                if (recatId!=null)  Debug.logInfo("Successfully created reclassification record "+recatId+" to strip labels from "+originalId);
                TractionId stripContentId=updateToStripContentAndNames(lastVersionId);
                // If the name-strip post fails, this base gets no extra target or link, and the
                // loop moves on to the next base.
                if (stripContentId==null) continue;
                Debug.logInfo("Successfully created update record "+stripContentId+" to strip content from "+originalId);
                // The name-strip update is excised together with the requested versions.
                allTargets.add(stripContentId);
                try {
                    // Added to the history list taken above. A lookup failure is only logged, and
                    // the link is still written.
                    currentHistory.add(new TsiDbEntryInfo(stripContentId.getFqid(), false));
                } catch (EntryOutOfRangeException e) {
                    Debug.logError(e, "Failed to find entry info for "+stripContentId);
                }
                // The appended pieces form one bracketed directive that carries the strip update's
                // ID.
                extraContent.append("[[ /");
                extraContent.append("It3y3It");
                extraContent.append(" ");
                extraContent.append("link");
                extraContent.append(" ");
                extraContent.append(stripContentId);
                extraContent.append(" '#' ]]");
            } else for(TractionId versionTarget : anyVersionsToErase) {
                BeforeEraseEntryEventDispatcher.BEFORE_ERASE.dispatch(jreq.ctx, versionTarget, true);
            }
        }
    }
    
    private final TractionId updateToStripContentAndNames(TractionId id) {
        // Posts an update to the target's entry, authored by the erasing user, whose only item is
        // the remove-all-names text.
        entry update=entry.newEntry(record.user.id,3,id.getEntry(),0);
        String removeNamesRS=getRemoveAllNamesRSExpressions(id);
        Debug.erase.println("[TsiErasureRecordProcessor] Removing names for erasure target ",id,": ",removeNamesRS);
        item it=new item();
        it.setTextRaw(removeNamesRS);
        update.appendItemRaw(it);
        update=tsiDb.postRecord(update,(short)id.getProject().getId(),6,null,jreq);
        // An FQID of -1 from the post is a failure, as in reclassifyToStripLabels; null is returned.
        if(update.getFqid()==-1) return null;
        TractionId ret=Engine.atoms.getEntryId(update.getFqid());
        // Only successful posts are tracked in the record's __erase properties.
        addToTrackingProperties(ret);
        return ret;
    }

    /**
     * Builds removal expressions for every name in the entry's page name history. A lookup failure
     * is logged and treated as no history, which gives an empty string.
     */
    private String getRemoveAllNamesRSExpressions(TractionId id) {
        ArrayList<pagenamehistory> existingNameHistory=null;
        try {
            existingNameHistory=tsiDb.Meta.pn.getPageNames(id.getFqid(),0,true);
        }
        catch(IOException e) {Debug.logError(e,"Name history lookup failed for "+id);}
        catch(EntryOutOfRangeException e) {Debug.logError(e,"Entry lookup failed for "+id);}
        if(existingNameHistory==null) existingNameHistory=new ArrayList<>();
        if(!existingNameHistory.isEmpty()) {
            ArrayList<PageName> entryNames=new ArrayList<>();
            // Each history row becomes its historic PageName, built from its name and target name
            // ID.
            for(pagenamehistory cur : existingNameHistory) entryNames.add(Engine.atoms.getHistoricName(cur.name,cur.targetNameId,(RequestModerationParameters)null));
            StringWriter removeNameExpressions=new StringWriter();
            try {
                NewEdit_.writeRemoveAllNameRSExpressions(entryNames,removeNameExpressions);
            }
            catch(IOException e) {
                // Can never happen - StringWriter doesn't throw.
                Debug.logError(e,"Unexpected failure rendering remove-all-names RS expressions");
            }
            return removeNameExpressions.toString();
        }
        else return("");
    }

    /**
     * Posts a reclassification removing every label from every item of msg. If no item has labels,
     * it returns null without posting anything.
     */
    private TractionId reclassifyToStripLabels(TractionId id, entry msg) {
        // The heading names the entry, as a single reclassification's record does (SingleRecatSummary reads it).
        StringBuilder sb=new StringBuilder(Inflator.makeRS(SingleRecatRec.deflateHeading(id)));
        ArrayList<Integer> itemIds=new ArrayList<Integer>();
        // For item 1 labelled A and B and item 2 with no labels, the loop ends with itemIds [1],
        // allRems [[A, B]] in rapid-selector form, allAdds [[]] and two remove operations.
        ArrayList<ArrayList<String>> allAdds=new ArrayList<ArrayList<String>>(),allRems=new ArrayList<ArrayList<String>>();
        ArrayList<SingleReclassifyOperation> ops=new ArrayList<SingleReclassifyOperation>();
        for(Iterator<item> items=msg.itemIteratorForSdkEntry();items.hasNext();) {
            final item curitem=items.next();
            List<Integer> catlist=ImmutableList.copyOf(curitem.getLabelIds());
            // An unlabelled item gets no entry in itemIds, allAdds, allRems or ops.
            if(catlist.isEmpty()) continue;
            itemIds.add(Integer.valueOf(curitem.itemId));
            ArrayList<String> rems=new ArrayList<>();
            for(Integer catIdObj : catlist) {
                String rsFmt=Engine.atoms.getLabelName(catIdObj.longValue()).getRapidSelectorFormat();
                rems.add(rsFmt);
                ops.add(new SingleReclassifyRemoveLabel(curitem.itemId,rsFmt));
            }
            allRems.add(rems);
            allAdds.add(new ArrayList<String>(0)); //Keeps allAdds aligned with itemIds and allRems
        }
        if(ops.isEmpty()) return null;
        // The body holds each removal's RS text, then a blank line, then the deflated add/remove
        // block.
        for(SingleReclassifyOperation op : ops) sb.append(op.getRs(id));
        sb.append("\n\n");

        sb.append(Inflator.makeRS(SingleRecatRec.deflateAddRemove(itemIds,allAdds,allRems)));
        entry recatMsg=entry.newEntry(record.user.id,8,id.getEntry(),0);
        item it=new item();
        it.setTextRaw(sb.toString());
        recatMsg.appendItemRaw(it);

        entry rete = tsiDb.postRecord(recatMsg,(short) id.getProject().getId(),2,null,jreq);

        if(rete.getFqid()==-1) return null;
        return(Engine.atoms.getEntryId(rete.getFqid()));
    }

    @Override
    protected String getContent() {
        // Sorting happens in place, so allTargets keeps this order after the call. Directives come
        // out by project name ascending, then entry descending.
        this.allTargets.sort(TractionId_.PROJECT_NAME_ASCENDING_ENTRY_DESCENDING);
        StringBuilder finalContent = new StringBuilder();

        for(TractionId eID : allTargets) {
            finalContent.append("[[ /");
            finalContent.append("admin");
            finalContent.append(" ");
            finalContent.append("excise");
            finalContent.append(" ");
            // Item parts are removed here as well, so each directive names a whole entry version.
            finalContent.append(eID.removeItem().toString());
            finalContent.append(" ]]");
        }

        finalContent.append(record.content);
        // The separating space is written even when no links were collected.
        if (extraContent != null) finalContent.append(' ').append(extraContent);
        return (finalContent.toString());
    }

    @Override
    protected entry createTsiEntry() {
        // The entry argument is 0 here, whereas the strip records pass the target's entry number.
        final entry ret = entry.newEntry(this.record.user.id, 10, 0, 0);
        return ret;
    }

    @Override
    protected int getStatusFlags() {
        // For example, richText true gives 6 | 8 = 14, and false leaves 6.
        int pflags = 6;
        boolean setRichTextFlag = record.richText;
        if (setRichTextFlag) pflags |= 8;
        return pflags;
    }

    private void addToTrackingProperties(TractionId id) {
        // Each FQID is appended to the targets property with a comma separator, so two strip
        // records give, for example, "101,205".
        SimpleProperties.asGetPutProperty(record.props).getNamespace("__erase").appendToProperty("targets", String.valueOf(id.getFqid()), ",");
    }

}
