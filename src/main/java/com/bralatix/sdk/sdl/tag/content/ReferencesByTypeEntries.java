/*
 * Entry query tag that returns the entries referenced by the scoped entry, across the chosen
 * reference types and direction, as a "multi" query over their ids. getTractionIds builds a
 * ReferencesByTypeMap as it collects ids and stores it as the current map in the scope.
 * getGroupedEntryIterator later takes that map out of the scope and, when no sort is requested,
 * groups results by reference type through ByReferenceTypeGrouping. The map only reaches the
 * grouper if getTractionIds ran first on the same scope. Otherwise the data is null and the
 * inherited grouping is used.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceGrid;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GroupedEntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.EntryGrouper;
import com.bralatix.sdk.view.EntryGrouperProvider;
import com.bralatix.sdk.view.ReferenceTypeEntryGrouper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;

/**
 * Iterate over all {@link Entry Entries} referenced by the current {@link Entry},
 * optionally restricted by reference type. When no sort is requested, the results are grouped
 * by reference type and direction.
 */

public class ReferencesByTypeEntries extends Entries
{
    public ReferencesByTypeEntries(Configuration config)
    {
        super(config);
    }

    /**
     * Ignores the request and the entries, and builds a new grouper over the same map on each
     * call.
     */
    public static final class ByReferenceTypeGrouping implements EntryGrouperProvider {
        private final ReferencesByTypeMap data;
        
        public ByReferenceTypeGrouping(ReferencesByTypeMap data)
        {
            this.data = data;
        }

        @Override
        public final EntryGrouper get(CJournalRequest jrequest,
                EntryIterator entries)
        {
            return new ReferenceTypeEntryGrouper(data);
        }
    }
    
    /**
     * Maps each referenced entry's id string to its reference, and counts references per type and
     * direction key.
     */
    public static final class ReferencesByTypeMap
    {
        public final Entry focusEntry;
        /**
         * Keys are reference ids with the item part removed. If two references lead to the same
         * entry, the later one replaces the earlier here, while the count still goes up for both.
         */
        public final HashMap<String, Reference> entryId2ref;
        public final HashMap<String, Integer> refTypeDir2count;

        public ReferencesByTypeMap(Entry focusEntry)
        {
            this.focusEntry = focusEntry;
            this.entryId2ref = new HashMap<>();
            this.refTypeDir2count = new HashMap<>();
        }
        
        public void addReference(Reference reference)
        {
            this.entryId2ref.put(getReferenceId(reference).toString(), reference);
            incrementCountForTypeAndDirection(reference.getType(), reference.getDirection());
        }

        private final void incrementCountForTypeAndDirection(ReferenceType type, int direction)
        {
            // The first reference for a key stores 1, and each later one adds 1.
            this.refTypeDir2count.merge(getRefCountKey(type, direction), 1, 
                                            (a,b) -> a.intValue() + b.intValue());
        }
        
        public final Reference getReference(Entry entry)
        {
            // Matches only when the entry's id string equals a stored key, that is, the id of a
            // reference with its item removed.
            return entryId2ref.get(entry.getTractionId().toString());
        }

        /**
         * @pre assumes the type matches a reference type on which at least one reference 
         * has already been added for the focusEntry, for the given direction
         */
        public final int getCount(ReferenceType type, int direction)
        {
            // The precondition matters because get returns null for an unseen key, and unboxing
            // that null throws NullPointerException.
            return refTypeDir2count.get(getRefCountKey(type, direction));
        }

        public final Entry getFocusEntry()
        {
            return focusEntry;
        }
        
        private static final String getRefCountKey(ReferenceType type, int direction)
        {
            // Direction 1 gives the passive name plus "-incoming", and any other direction gives
            // the active name plus "-outgoing", so the two directions of the same type get
            // separate counts.
            return direction == 1 ? type.getPassiveName() + "-incoming" : type.getActiveName() + "-outgoing";
        }

    }
    
    /**
     * The map is removed from both scopes so that a later tag in the same scope doesn't group by a
     * stale map.
     */
    private static final ReferencesByTypeMap getDataFromScopeAndClear(Scope scope, Scope localScope)
    {
        ReferencesByTypeMap fromScope = scope.getCurrent(ReferencesByTypeMap.class);
        if (fromScope != null) {
            scope.removeCurrent(ReferencesByTypeMap.class);
            localScope.removeCurrent(ReferencesByTypeMap.class);
        }
        
        return fromScope;
    }
   
    @Override
    protected String getType(Scope scope)
    {
        return "multi";
    }

    @Override
    protected SequencedSet<? extends TractionId> getTractionIds(Scope scope)
    {
        Entry currentEntry = scope.getCurrentEntry();
        // With no entry in scope, the query gets no ids and no map is stored.
        if (currentEntry == null) {
            Debug.sdl.println("RefererencesByTypeEntries: no entry in scope here.");
            return SequencedSetUtil.emptySequencedSet();
        }

        TractionId currentEntryId = currentEntry.getTractionId();
        int direction = ConfigurableReferencesTag.getDirectionFromAttribute(this, scope);
        ReferenceGrid grid = currentEntry.getReferences().getReferenceGrid();
        List<? extends ReferenceType> types = ReferencesByType.getReferenceTypes(this, scope, currentEntryId, grid);
        boolean significantOnly = getBooleanAttributeValue(ReferencesByType.ATTR_SIGNIFICANT, scope, false);

        // A LinkedHashSet keeps the first-seen order of types and references, and lists each entry
        // once even when several references lead to it.
        LinkedHashSet<TractionId> refIds = new LinkedHashSet<>();
        ReferencesByTypeMap data = new ReferencesByTypeMap(currentEntry);
        
        for (ReferenceType type : types)
        {
             if (significantOnly && !ReferencesByType.isSignificant(type)) continue;
             
             ReferenceIterator typedRefs = grid.getReferences(type, direction);
             while (typedRefs.hasNext())
             {
                 Reference reference = typedRefs.next();
                 
                 data.addReference(reference);
                 // Item part is removed so the id names the referenced entry itself; getReference
                 // looks up entries by the same key.
                 refIds.add(getReferenceId(reference));
             }
        }

        // picked up again by getGroupedEntryIterator for grouping by reference type
        scope.setCurrent(ReferencesByTypeMap.class, data);

        Debug.sdltag.println("ReferencesByTypeEntries got ref'd entries: ", refIds);
        
        return refIds;
    }

    private static final TractionId getReferenceId(Reference reference)
    {
        return reference.getTractionId().removeItem();
    }

    @Override
    protected GroupedEntryIterator getGroupedEntryIterator(EntryIterator entries,
                        Scope scope, Scope localScope, CJournalRequest localjreq, int max)
    {
        // Called before the sort check, so the map is always cleared, even when a sort is
        // requested and the map is not used.
        ReferencesByTypeMap data = getDataFromScopeAndClear(scope, localScope);
        
        // A negative sort value selects grouping by reference type; any other sort falls back to
        // the inherited iterator.
        if (getSort(scope) < 0 && data != null)
        {
            return GroupedEntryIterator.getInitializedIterator(this, localjreq, entries, 
                                                               getStandardGroupOptions(scope, max), new ByReferenceTypeGrouping(data));
        }
        
        return super.getGroupedEntryIterator(entries, scope, localScope, localjreq, max);
    }
}
