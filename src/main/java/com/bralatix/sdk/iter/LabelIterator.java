/*
 * Iterator over Label values with a typed nextLabel that delegates to next, plus a shared instance
 * holding no labels.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;

import java.util.NoSuchElementException;

/**
 * Iterator allowing for easy access to Label instances
 * @see Label
 * @see TractionIterator
 */
public interface LabelIterator extends TractionIterator<Label> {

    /**
     * Having no state, the empty instance returns itself from copy, ignores reset and throws from
     * next and remove.
     */
    public static final LabelIterator EMPTY_LABEL_ITERATOR = new LabelIterator() {

        public final void reset() { /* no-op */ }
        public final boolean hasNext() { return false; }
        public final Label next() { throw new NoSuchElementException(); }
        public final int size() { return 0; }
        public final boolean isEmpty() { return true; }
        public final void remove() { throw new UnsupportedOperationException(); } 
        public final Label nextLabel() { return next(); }
        @Override public final LabelIterator copy() { return this; }
    };
    

    default Label nextLabel() {
    

        return next();
    

    }

    /**
     * Narrowed so a copy stays a LabelIterator.
     */
    @Override
    LabelIterator copy();
}
