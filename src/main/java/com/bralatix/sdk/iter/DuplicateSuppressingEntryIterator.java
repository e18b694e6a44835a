/*
 * Wraps an EntryIterator and leaves the duplicate tracking to the superclass, which treats two
 * entries as duplicates when getId returns the same TractionId. The sort order comes from the
 * wrapped iterator, and copy wraps the wrapped iterator's copy.
 */
package com.bralatix.sdk.iter;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;

/**
 * Wrapping implementation of {@link EntryIterator} which suppresses duplicate entries.
 *
 */
@Beta
public final class DuplicateSuppressingEntryIterator extends DuplicateSuppressingTractionIterator<Entry, TractionId, EntryIterator> implements EntryIterator {

    public DuplicateSuppressingEntryIterator(EntryIterator iter) {
        super(iter);
    }

    @Override
    public final int getSortOrder() {
        return this.iter.getSortOrder();
    }


    @Override
    public final EntryIterator copy() {
        return new DuplicateSuppressingEntryIterator(this.iter.copy());
    }


    @Override
    protected final TractionId getId(Entry candidate) {
        return candidate.getTractionId();
    }

}
