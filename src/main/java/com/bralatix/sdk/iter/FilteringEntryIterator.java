/*
 * Filters an EntryIterator with a predicate and reports the wrapped iterator's sort order, since
 * dropping entries leaves the rest in their order.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

import java.util.function.Predicate;

/**
 * Implementation of {@link TractionIterator} which filters results based upon the filtering
 * function.
 *
 */
public final class FilteringEntryIterator extends FilteringTractionIterator<Entry, EntryIterator> implements EntryIterator {

    private final int wrappedSortOrder;
    
    public FilteringEntryIterator(EntryIterator wrap, Predicate<? super Entry> filter) {
        super(wrap, filter);
        // The sort order is read once here; copy builds a new instance from the wrapped copy,
        // which reads it again.
        this.wrappedSortOrder = wrap.getSortOrder();
    }


    @Override
    public final int getSortOrder() {
        return wrappedSortOrder;
    }


    @Override
    public final EntryIterator copy() {
        return new FilteringEntryIterator(wrap.copy(), filter);
    }

}
