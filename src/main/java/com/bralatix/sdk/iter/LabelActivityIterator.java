/*
 * Iterator over LabelActivity values whose nextLabelActivity simply delegates to next, with a
 * shared empty instance for callers that have nothing to iterate.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelActivity;

import java.util.NoSuchElementException;

/**
 * Iterator allowing for easy access to LabelActivity instances
 * @see LabelActivity
 * @see TractionIterator
 */
public interface LabelActivityIterator extends TractionIterator<LabelActivity> {

    /**
     * Stateless, so copy hands back itself; hasNext is false, next throws NoSuchElementException
     * and remove throws UnsupportedOperationException.
     */
    public static final LabelActivityIterator EMPTY_LABEL_ACTIVITY_ITERATOR = new LabelActivityIterator() {

        public final void reset() { /* no-op */ }
        public final boolean hasNext() { return false; }
        public final LabelActivity next() { throw new NoSuchElementException(); }
        public final int size() { return 0; }
        public final boolean isEmpty() { return true; }
        public final void remove() { throw new UnsupportedOperationException(); } 
        public final LabelActivity nextLabelActivity() { return next(); }
        @Override public final LabelActivityIterator copy() { return this; }
    };
    default LabelActivity nextLabelActivity() {
        return next();
    }
    /**
     * Narrowed so a copy keeps the LabelActivity iterator type.
     */
    @Override
    LabelActivityIterator copy();

}
