/*
 * Limits an entry iterator to a maximum count, with CapIterator holding the wrapped iterator, cap
 * and journal request. The wrapped iterator's sort order is captured at construction and reported
 * unchanged. copy caps a copy of the wrapped iterator with the same limit and request.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.iter.CapIterator;

/**
 * {@link EntryIterator} that caps the number of Entries returned by a
 * wrapped EntryIterator according to a CJournalRequest.
 */
public final class CapEntryIterator extends CapIterator<EntryIterator, Entry>
    implements EntryIterator {
    
    
    private final int sortOrder;
    
    
    public static final EntryIterator getInstanceForMax(
            final EntryIterator iter, final CJournalRequest jrequest) {
        final int max = jrequest.getMaxResults();
        // A negative max means no limit, so the iterator is returned unwrapped; zero still wraps
        // and caps at zero results.
        if (max >= 0) {
            Debug.explain.println("Applying max cap ", max, ".");
            return new CapEntryIterator(iter, max, jrequest);
        }
        return iter;
    }


    public CapEntryIterator(final EntryIterator wrap, final int max,
            final CJournalRequest jreq) {
        super(wrap, max, jreq);
        this.sortOrder = wrap.getSortOrder();
    }


    @Override
    public final int getSortOrder() {
        return sortOrder;
    }
    

    @Override
    public final EntryIterator copy() {
        return new CapEntryIterator(wrap_.copy(), max_, jreq_);
    }


    @Override
    protected final String getResultId(final Entry nextResult) {
        return nextResult.getResultId();
    }
    
    
}
