/*
 * Turns any TractionIterator of entries into an EntryIterator. forTractionEntryIterator passes
 * null through as null, returns the argument unchanged when it already is an EntryIterator, and
 * otherwise wraps it in a private adapter. That adapter delegates hasNext, next, reset, size and
 * isEmpty to the wrapped iterator and reports sort order 0.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

/**
 * Abstract implementation of {@link EntryIterator} which already has
 * code for handling the default methods.
 *
 */
public abstract class GenericEntryIterator extends GenericTractionIterator<Entry> implements EntryIterator {
    
    /**
     * Adapts a plain TractionIterator; size and isEmpty are taken from the wrapped iterator.
     */
    private static final class TractionEntryIteratorAdapter extends GenericEntryIterator {

        private final TractionIterator<Entry> iter;

        private TractionEntryIteratorAdapter(TractionIterator<Entry> iter) {
            this.iter = iter;
        }


        @Override
        public final Entry next() {
            return iter.next();
        }


        @Override
        public final int getSortOrder() {
            // The adapter always reports 0, whatever order the wrapped iterator yields.
            return 0;
        }


        @Override
        public final EntryIterator copy() {
            // The copy wraps the wrapped iterator's own copy, so its position follows that copy,
            // not this adapter.
            return new TractionEntryIteratorAdapter(iter.copy());
        }


        @Override
        public final void reset() {
            iter.reset();
        }


        @Override
        public final boolean hasNext() {
            return iter.hasNext();
        }


        @Override
        public final int size() {
            return iter.size();
        }


        @Override
        public final boolean isEmpty() {
            return iter.isEmpty();
        }

        

    }


    public static final EntryIterator forTractionEntryIterator(TractionIterator<Entry> iter) {

        if (iter == null) {
            return null;
        }

        if (iter instanceof EntryIterator) {
            return (EntryIterator)iter;
        }

        return new TractionEntryIteratorAdapter(iter);
    }
    
}
