/*
 * Collects a pending tag change on one journal entry, where each call adds or removes a label on a
 * numbered item, and later turns it into a single reclassify record. Every add or remove is stored
 * twice: as an ordered operation, used for the record's operation text, and in per-item add and
 * remove lists, used for the record details. A new request that undoes a pending opposite one
 * cancels both. Before the record is written, removals of labels that the item does not currently
 * carry are dropped. Current label ids are read from the entry info only when needed, and then
 * cached per item.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.SingleReclassifyDetails;
import core.traction.journal.record.SingleReclassifyRecord;
import core.traction.journal.record.TractionIdField;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.AbstractEntry;
import core.traction.sdk.security.PermissionsTestModerationMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.sdk.edit.ReclassifyOperation;
import tsi.sdk.edit.SingleReclassifyAddLabel;
import tsi.sdk.edit.SingleReclassifyOperation;
import tsi.sdk.edit.SingleReclassifyRemoveAllLabel;
import tsi.sdk.edit.SingleReclassifyRemoveLabel;

public final class NewSingleReclassify_
extends
NewReclassify_<SingleReclassifyRecord>
implements NewSingleReclassify
{
    public static final String SRECAT_TITLE_TOKEN = "[[/token sreclasstitle]]";
    public static final String SRECAT_BODY_TOKEN = "[[/token sreclassbody]]";

    /**
     * Operations in call order; getFinalOperations renders them in this order, and the consolidate
     * methods delete entries from it, so it can shrink as well as grow.
     */
    private final ArrayList<SingleReclassifyOperation> operations = new ArrayList<SingleReclassifyOperation>();

    /**
     * The entry id with any item part stripped in createInstance, so it names the entry itself; it
     * also fixes the project passed to the superclass.
     */
    private final TractionId target;

    /**
     * Parallel lists: the item id at index i owns the add list and the remove list at the same
     * index in the two lists below. itemIndex is the only place that appends, and it appends to
     * all three together, which keeps their sizes equal.
     */
    private final ArrayList<Integer> itemIds = new ArrayList<Integer>();
    private final ArrayList<ArrayList<LabelName>> itemId2adds = new ArrayList<ArrayList<LabelName>>();
    private final ArrayList<ArrayList<LabelName>> itemId2removes = new ArrayList<ArrayList<LabelName>>();

    // cache of the current label ids per item, as these are asked for a lot
    private final HashMap<Integer, List<Long>> item2labels = new HashMap<Integer, List<Long>>();
    /**
     * Entry info for the target, supplying the current label ids that decide whether a removal
     * changes anything.
     */
    private final EntryInfo<?,?,?,?,?,?,?> msg;
    // on reclassify entry targeting an item, this will be item tractionid - otherwise null
    private final TractionId originalTargetItemId;

    /**
     * Strips the item from the target and checks read permission on the entry before looking up
     * its entry info. A missing entry raises EntryOutOfRangeException rather than returning null.
     */
    public static final NewSingleReclassify_ createInstance(Context_ ctx, User_ user, TractionId target) throws AuthenticationException, EntryOutOfRangeException {
    	TractionId originalTargetItemId;
    	// type 3 with a positive id: the target names an item
    	if (target.getType() == 3 && target.getId() > 0)
    		originalTargetItemId = target;
    	else
    		originalTargetItemId = null;
    	
        target = target.removeItem();
        // standard pattern - a single reclassify targets
        // an item id, not a non existant entry - so
        // even if target could be locked, that doesn't matter
        ctx.security(user).checkReadX(target, PermissionsTestModerationMode.PERMISSION);
        return new NewSingleReclassify_(ctx, user, getEntryInfo(target), target, originalTargetItemId);
    }

    /**
     * Builds from an existing entry object in the caller's own context and user. Preview entries
     * are refused before any permission check. No item is recorded, so the activity target is
     * always the entry.
     */
    public static final NewSingleReclassify_ createInstance(AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) throws AuthenticationException {
        Context_ ctx = entry.ctx();

        if (entry.isPreview())
            throw new MessageException("Can't change tags on a preview entry.");

        // The reclassify check is made with no project, since only the entry is given here.
        ctx.security().checkReclassifyX((Project_)null);
        return new NewSingleReclassify_(ctx, ctx.user(), entry.getEntryInfo(), entry.getOriginalId(), null);
    }

    private static final EntryInfo<?,?,?,?,?,?,?> getEntryInfo(TractionId target) throws EntryOutOfRangeException
    {
        EntryInfo<?,?,?,?,?,?,?> msg = Engine.meta.getEntryInfo(target.getFqid(), true);
        // Integer.MAX_VALUE is passed as the range bound, because no real bound is known when the
        // entry lookup fails.
        if (msg == null)
            throw new EntryOutOfRangeException(target.getEntry(), Integer.MAX_VALUE);

        return msg;
    }

    /**
     * The project is taken from the target, which is why setProject later refuses to change it.
     */
    private NewSingleReclassify_(Context context, User user, EntryInfo<?, ?, ?, ?, ?, ?, ?> msg, TractionId target, TractionId originalTargetItemId)
    {
        super(context, user, target.getProject());
        this.msg = msg;
        this.target = target; // same project
        this.originalTargetItemId = originalTargetItemId;
    }

    @Override
    public final TractionId getEntryId()
    {
        return this.target;
    }

    @Override
    public Target getActivityTarget()
    {
    	// if this is a reclassify of an item, use the item as the target. Otherwise, use the entry.
    	if(originalTargetItemId == null)
    		return ctx.getSdkFactory().getTargetFactory().fromTractionId(target);
    	else
    		return ctx.getSdkFactory().getTargetFactory().fromTractionId(originalTargetItemId);
    }

    @Override
    public Operation getActivityOperation()
    {
        return StandardOperation.ENTRY_LABEL;
    }

    @Override
    protected final Stats.Counter getStatsCounter()
    {
        return Stats.reclassify_single;
    }

    @Override
    protected final Meter getMeter()
    {
        return Meter.sdkRecordSingleReclassify;
    }

    @Override
    protected final String getFinalContent()
    {
        return NewSingleReclassify_.SRECAT_TITLE_TOKEN + "\n\n"  + NewSingleReclassify_.SRECAT_BODY_TOKEN;
    }

    @Override
    protected final String getFinalOperations()
    {
        StringBuilder opTokens = new StringBuilder();
        for(ReclassifyOperation op : operations)
            opTokens.append(op.getRs(target));

        Debug.edit.println("Single reclassify record operations:\n", opTokens);

        return opTokens.toString();
    }

    @Override
    protected final void setRecordFieldsOther(SingleReclassifyRecord record)
    {
        record.target = TractionIdField.fromTractionId(target);
        SingleReclassifyDetails details = new SingleReclassifyDetails();

        final int sz = itemIds.size();
        for(int i = 0; i < sz; i++)
            details.addItemChanges(
                itemIds.get(i),
                labelNames2Fields(itemId2adds.get(i)),
                labelNames2Fields(itemId2removes.get(i))
            );

        record.details = details;
    }

    @Override
    protected final SingleReclassifyRecord createInitEntryRecord()
    {
        return new SingleReclassifyRecord();
    }

    @Override
    protected final EntryRecordProcessor.Result processRecord(SingleReclassifyRecord record)
    {
        // The journal request is a copy of the context's default, not the default object itself.
        return Engine.processors.processSingleReclassifyRecord(record, (JournalRequest_) ctx.getDefaultJournalRequest().copy());
    }

    @Override
    protected final void removeNoOps()
    {
        removeNoOpRemoves();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    protected final List<? extends ReclassifyOperation> getReclassifyOperations()
    {
        return operations;
    }

    @Override
    public final void setProject(Project project)
    {
        throw new TractionRuntimeException("Can't set the space for a single reclassify record.");
    }

    @Override
    public final void add(int itemId, LabelName label) throws AuthenticationException
    {
        this.getSecurityManager().checkReclassifyX(label);
        addNoCheck(itemId, label);
    }

    @Override
    public final void remove(int itemId, LabelName label) throws AuthenticationException
    {
        this.getSecurityManager().checkReclassifyX(label);
        removeNoCheck(itemId, label);
    }

    // not implemented yet
    public final void change(int itemId, LabelName from, LabelName to) throws AuthenticationException
    {
        this.getSecurityManager().checkReclassifyX(from);
        this.getSecurityManager().checkReclassifyX(to);
        throw new NotQuiteImplementedException();
    }

    // not implemented yet
    public final void changeAll(LabelName from, LabelName to) throws AuthenticationException
    {
        this.getSecurityManager().checkReclassifyX(from);
        this.getSecurityManager().checkReclassifyX(to);
        throw new NotQuiteImplementedException();
    }

    // the removal is recorded under item id -1, which stands for all items
    @Override
    public final void removeAll(LabelName label) throws AuthenticationException
    {
        this.getSecurityManager().checkReclassifyX(label);
        if(label.isValid())
        {
            operations.add(new SingleReclassifyRemoveAllLabel(label.getRapidSelectorFormat()));
            getRemItemList(-1).add(label);
        }
    }

    /**
     * Checks the reclassify permission for a label without recording any operation.
     */
    public final void checkReclassifyPermissions(LabelName label) throws AuthenticationException
    {
        this.getSecurityManager().checkReclassifyX(label);
    }

    /**
     * If a pending removal of the same label on the same item exists, both are dropped and this
     * add is not recorded. For example, remove(5, x) then add(5, x) leaves no operation and empty
     * lists for item 5.
     */
    private final void addNoCheck(int itemId, LabelName label)
    {
        if(consolidateAdd_shouldIgnore(itemId, label))
            return;
        operations.add(new SingleReclassifyAddLabel(itemId, label.getRapidSelectorFormat()));
        getAddItemList(itemId).add(label);
    }

    private final void removeNoCheck(int itemId, LabelName label)
    {
        if(consolidateRemove_shouldIgnore(itemId, label))
            return;
        operations.add(new SingleReclassifyRemoveLabel(itemId, label.getRapidSelectorFormat()));
        getRemItemList(itemId).add(label);
    }

    /**
     * Calling this registers itemid as a side effect if it is new, so even a lookup adds the item
     * to itemIds.
     */
    private final ArrayList<LabelName> getAddItemList(int itemid)
    {
        return itemId2adds.get(this.itemIndex(itemid));
    }

    private final ArrayList<LabelName> getRemItemList(int itemid)
    {
        return itemId2removes.get(this.itemIndex(itemid));
    }

    /**
     * List of label names explicitely added in the current transaction.
     * This excludes all previously existing labels that may be attached to this item.
     */
    @Override
    public final LabelName[] getAddedLabels(int itemid)
    {
        ArrayList<LabelName> lns = getAddedLabelList(itemid);
        return lns.toArray(new LabelName[lns.size()]);
    }

    private final ArrayList<LabelName> getAddedLabelList(int itemid)
    {
        return itemId2adds.get(this.itemIndex(itemid));
    }

    /**
     * List of label names explicitely removed in the current transaction.
     */
    @Override
    public final LabelName[] getRemovedLabels(int itemid)
    {
        ArrayList<LabelName> lns = getRemovedLabelList(itemid);
        return lns.toArray(new LabelName[lns.size()]);
    }

    private final ArrayList<LabelName> getRemovedLabelList(int itemid)
    {
        return itemId2removes.get(this.itemIndex(itemid));
    }

    /**
     * The search is linear, by value: indexOf boxes the int and compares with equals. The first
     * call for an id appends that id and two empty lists, and returns the new last index.
     */
    private final int itemIndex(int itemid)
    {
        int index = this.itemIds.indexOf(itemid);
        if(index != -1)
            return index;

        itemIds.add(itemid);
        itemId2adds.add(new ArrayList<LabelName>());
        itemId2removes.add(new ArrayList<LabelName>());

        return itemIds.size() - 1;
    }

    /**
     * Returns true only when a matching pending removal exists. Any exception is logged to
     * Debug.log and false is returned, so the add is then recorded normally.
     */
    private final boolean consolidateAdd_shouldIgnore(int itemId, LabelName ln)
    {
        try
        {
            // Calling this registers the item if it is new, before the search.
            ArrayList<LabelName> rems = getRemItemList(itemId);
            int i = rems.indexOf(ln);

            if(i != -1)
            {
                // there is a previous removal that we can simply cancel out.
                int x = 0;
                final int sz = operations.size();
                // Only the first matching removal operation is deleted, and only one list entry at
                // index i. If a duplicate is still pending, it stays in both places.
                for(; x < sz; x++)
                {
                    SingleReclassifyOperation op = operations.get(x);
                    if(
                        op instanceof SingleReclassifyRemoveLabel &&
                        (itemId == op.item_id_) &&
                        ln.equals(label_name(op.label_)))
                    {
                        operations.remove(x);
                        rems.remove(i);
                        break;
                    }
                }

                Debug.edit.println("Ignoring " + ln.getRapidSelectorFormat() + " on [0" + itemId + "] add and remove.");
                // Returns true even if no matching operation was found in the loop, so the add is
                // still skipped.
                return true;
            }
        }catch(Exception x){ x.printStackTrace(Debug.log); }
        return false;
    }

    /**
     * Mirror of consolidateAdd_shouldIgnore: a pending add of the same label on the same item is
     * cancelled together with this removal. For example, add(5, x) then remove(5, x) leaves
     * nothing pending.
     */
    private final boolean consolidateRemove_shouldIgnore(int itemId, LabelName ln)
    {
        try
        {
            List<LabelName> adds = getAddItemList(itemId);
            int i = adds.indexOf(ln);

            if(i != -1)
            {
                // there is a previous addition that we can simply cancel out.
                int x = 0;
                final int sz = operations.size();
                for(; x < sz; x++)
                {
                    SingleReclassifyOperation op = operations.get(x);
                    if(
                        op instanceof SingleReclassifyAddLabel &&
                        (itemId == op.item_id_) &&
                        ln.equals(label_name(op.label_)))
                    {
                        operations.remove(x);
                        adds.remove(i);
                        break;
                    }
                }

                Debug.edit.println("Ignoring " + ln.getRapidSelectorFormat() + " on [0" + itemId + "] add and remove.");
                return true;
            }
        }catch(Exception x){ x.printStackTrace(Debug.log); }
        return false;
    }

    /**
     * Fills the cache on first use for each item. Later changes made through this instance are not
     * written back to it.
     */
    private final List<Long> itemId2itemLabelIds(int itemId)
    {
        List<Long> cached = item2labels.get(itemId);
        if(cached == null)
        {
            // only load the label ids when they're asked for
            cached = msg.getCurrentLabelNameIDs(itemId);
            item2labels.put(itemId, cached);
        }
        return cached;
    }

    /**
     * Drops remove operations that do not change the current state, such as removing a label
     * that is not on the item.
     */
    private final void removeNoOpRemoves()
    {
        // Uses the iterator's own remove, so the list can be changed while it is being walked
        // without a ConcurrentModificationException.
        final Iterator<SingleReclassifyOperation> iter = operations.iterator();
        while(iter.hasNext())
        {
            SingleReclassifyOperation op = iter.next();
            if(isNoOp(op))
            {
                iter.remove();
                // The matching name is also removed from the item's remove list, so the record
                // details stay in step with the remaining operations.
                getRemItemList(op.item_id_).remove(label_name(op.label_));
            }
        }
    }

    /**
     * Only a plain single-item removal can be a no-op; every other operation type returns false. A
     * removal whose name cannot be resolved counts as a no-op. Otherwise the removal is a no-op
     * when the label's id is not among the item's current label ids.
     */
    private boolean isNoOp(SingleReclassifyOperation op)
    {
        if(!(op instanceof SingleReclassifyRemoveLabel))
            return false;
        LabelName ln = label_name(op.label_);
        if(ln == null)
        {
            Debug.logWarning("Ignoring requested removal of label name " + op.label_ + " (lookup failed or label name does not exist).");
            return true;
        }

        // This may load and cache the item's labels from the entry info on first use.
        List<Long> catList = itemId2itemLabelIds(op.item_id_);
        if(catList.contains(ln.getId()))
            return false;

        Debug.edit.println("Found no-op remove for ", ln.getRapidSelectorFormat(), " for [0", op.item_id_, " ] (label is not present).");
        return true;
    }

    @Override
    public final boolean equals(Object other)
    {
        // Two instances are equal when they have the same original target, the same set of item
        // ids, and the same collection of added-label sets. Order and duplicates are ignored,
        // because everything is compared as sets.
        if(other instanceof NewSingleReclassify_){
            NewSingleReclassify_ otherReclassify =(NewSingleReclassify_) other;

            if(!target.getOriginal().equals(otherReclassify.target.getOriginal()))
                return false;

            //Transactions can modify multiple items
            Set<Integer> itemIdsSet = new HashSet<Integer>(itemIds);
            Set<Integer> otherItemIdsSet = new HashSet<Integer>(otherReclassify.itemIds);
            if(!itemIdsSet.equals(otherItemIdsSet))
                return false;

            // The added-label sets are gathered without their item ids, so a set is not tied to a
            // particular item in this comparison.
            Set<Set<LabelName>> itemId2addsSet = getItemId2AddsSet();
            Set<Set<LabelName>> otherItemId2addsSet = otherReclassify.getItemId2AddsSet();
            if(!itemId2addsSet.equals(otherItemId2addsSet))
                return false;
        }
        else{
            return false;
        }
        return true;
    }

    private final Set<Set<LabelName>> getItemId2AddsSet()
    {
        Set<Set<LabelName>> itemId2addsSet = new HashSet<Set<LabelName>>();
        for(ArrayList<LabelName> labelNameList : itemId2adds){
            itemId2addsSet.add(new HashSet<LabelName>(labelNameList));
        }
        return itemId2addsSet;
    }

    @Override
    public final int hashCode()
    {
        // Uses only the target and the set of item ids, both of which equals also requires to
        // match. Equal instances therefore get equal hashes. For example, items [3, 1] and [1, 3]
        // hash the same.
        int hash = 1;
        hash = hash * 7 + this.target.getOriginal().hashCode();

        //Transactions can modify multiple items
        Set<Integer> itemIdsSet = new HashSet<Integer>(itemIds);
        hash = hash * 7 + itemIdsSet.hashCode();

        return hash;
    }

    @Override
    protected final String debugDescription()
    {
        StringBuilder ret = new StringBuilder();
        ret.append("single reclassify (tag change) on ");
        ret.append(this.target);
        ret.append(" (");
        // Lists every registered item id, including ids that were only looked up.
        ret.append(StringUtil.join(this.itemIds, ','));
        ret.append(')');
        return ret.toString();

    }

    @Override
    public final boolean hasChangesToPerform()
    {
        for (SingleReclassifyOperation op : operations)
        {
            // a valid operation that is not a no-op means changes will be performed.
            if (!isNoOp(op))
            {
                return true;
            }
        }

        return false;
    }
}
