package com.bralatix.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;

import java.util.Collections;

/**
 * Iterator over a Collection of Entries with the same sortOrder.
 */
public class CollectionEntryIterator extends TractionCollectionIterator<Entry>
        implements EntryIterator {
    
    

    /**
     * Returns either a singleton instance of the EntryIterator or an empty
     * iterator depending on whether {@code entry} is null or not.
     *
     * @param entry
     *            The entry that this is iterating over
     * @return a singleton {@link CollectionEntryIterator} or an empty one
     */
    public static final EntryIterator getSingletonOrEmptyInstance(
            final Entry entry) {
        // With no request, an empty result gets sort order 0.
        return getSingletonOrEmptyInstance(entry, null);
    }

    public static final EntryIterator getSingletonOrEmptyInstance(
            final Entry entry, final CJournalRequest jrequest) {
        // A null entry gives an empty iterator, whose sort order comes from the request or 0.
        if (entry == null) {
            return EntryIterator.EmptyEntryIterator.withSortOrder(
                    getSortOrder(null, jrequest));
        }
        else {
            return new CollectionEntryIterator(
                    Collections.singletonList(entry),
                    getSortOrder(entry, jrequest));
        }
    }


    private static final int getSortOrder(final Entry entry,
            final CJournalRequest jrequest) {
        // With an entry present, its own journal request's order wins over the given one.
        if (entry == null) {
            return (jrequest == null) ? 0 : jrequest.getSortOrder();
        }
        else {
            return entry.getJournalRequest().getSortOrder();
        }
    }



    private final int sortOrder;


    public CollectionEntryIterator(final Iterable<? extends Entry> entries,
            final int sortOrder) {
        super(entries);
        // Every entry is assumed to share this one order; it is not checked.
        this.sortOrder = sortOrder;
    }


    @Override
    public int getSortOrder() {
        return sortOrder;
    }


    @Override
    public final EntryIterator copy() {
        // The copy reuses the same entries and sort order.
        return new CollectionEntryIterator(results, sortOrder);
    }
    
    
}
