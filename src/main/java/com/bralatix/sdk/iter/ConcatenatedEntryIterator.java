/*
 * Chains several entry iterators into one EntryIterator and builds such chains through static
 * factories. getEntryIterator only drops null iterators, while getSimplifiedEntryIterator also
 * drops exhausted ones and flattens nested chains. Both hand the list to
 * getEntryIteratorFromSimplifiedList, which builds no chain for zero or one iterator. A chain
 * keeps a fixed sort order given at construction, 0 by default.
 */
package com.bralatix.sdk.iter;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link TractionIterator} which chains together a number of iterators
 * of {@link Entry} objects into a single {@link EntryIterator}.
 *
 */
public final class ConcatenatedEntryIterator extends ConcatenatedTractionIterator<Entry> implements EntryIterator {
    
    public static final EntryIterator getEntryIterator(Iterable<? extends TractionIterator<Entry>> iters) {
        ImmutableList.Builder<TractionIterator<Entry>> keep = ImmutableList.builder();
        
        for (TractionIterator<Entry> iter : iters) {
            if (iter == null) {
                continue;
            }
            
            keep.add(iter);
        }
        
        return getEntryIteratorFromSimplifiedList(keep.build());
    }
    
    public static final EntryIterator getSimplifiedEntryIterator(Iterable<? extends TractionIterator<Entry>> iters) {
        ImmutableList.Builder<TractionIterator<Entry>> keep = ImmutableList.builder();
        
        for (TractionIterator<Entry> iter : iters) {
            addSimplifiedEntryIterators(iter, keep);
        }
        
        return getEntryIteratorFromSimplifiedList(keep.build());
    }
    
    public static final EntryIterator getSimplifiedEntryIterator(TractionIterator<Entry>... iters) {
        return getSimplifiedEntryIterator(Arrays.asList(iters));
    }
    
    /**
     * For example, an empty list yields the shared empty iterator with sort order 2, a one-element
     * list yields that iterator itself or its adapter, and three iterators yield a new chain with
     * sort order 0.
     */
    public static final EntryIterator getEntryIteratorFromSimplifiedList(List<TractionIterator<Entry>> iters) {
        return switch (iters.size()) {
        case 0 -> EMPTY_ENTRY_ITERATOR;
        case 1 -> GenericEntryIterator.forTractionEntryIterator(iters.getFirst());
        default -> new ConcatenatedEntryIterator(iters);
        };
    }
    
    private static final void addSimplifiedEntryIterators(TractionIterator<Entry> iter, ImmutableList.Builder<TractionIterator<Entry>> keep) {
        if (iter == null)
            return;
        
        // Exhausted iterators are dropped only while SDK debugging is off, so with debugging on
        // they stay in the chain.
        if (!Debug.sdk.enabled() && !iter.hasNext())
            return;
        
        // Nested chains are expanded recursively: with every iterator still having entries, [A,
        // null, chain(B, chain(C))] becomes [A, B, C], so the result never holds a chain inside a
        // chain.
        if (iter instanceof ConcatenatedEntryIterator) {
            
            for (TractionIterator<Entry> subIter : 
            ((ConcatenatedEntryIterator)iter).getWrapped()) {
                
                addSimplifiedEntryIterators(subIter, keep);
            }
            
            return;
        }
        
        keep.add(iter);
    }
    
    private final int useSortOrder;
    
    public ConcatenatedEntryIterator(Iterable<? extends TractionIterator<Entry>> wrapped) {
        this(wrapped, 0);
    }
    
    public ConcatenatedEntryIterator(Iterable<? extends TractionIterator<Entry>> wrapped, int useSortOrder) {
        super(wrapped);
        this.useSortOrder = useSortOrder;
    }


    @Override
    public final int getSortOrder() {
        return this.useSortOrder;
    }


    @Override
    public final EntryIterator copy() {
        // A method reference serves as the Iterable, so each call to its iterator() runs
        // copiedIterator, which wraps a fresh iterator over the wrapped list.
        return new ConcatenatedEntryIterator(this::copiedIterator, useSortOrder);
    }
    
    private final Iterator<TractionIterator<Entry>> copiedIterator() {
        return new ConcatenatedTractionIterator.CopiedIterator<>(wrapped.iterator());
    }
    
}
