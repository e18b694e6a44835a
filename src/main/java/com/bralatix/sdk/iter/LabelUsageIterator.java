/*
 * Iterator over LabelUsage values with nextLabelUsage delegating to next, and a shared instance
 * that contains no usages.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelUsage;

import java.util.NoSuchElementException;

/**
 * Iterator allowing for easy access to LabelUsage instances
 * @see LabelUsage
 * @see TractionIterator
 */
public interface LabelUsageIterator extends TractionIterator<LabelUsage>  {

    /**
     * Stateless, so copy returns the same instance and reset has nothing to undo.
     */
    public static final LabelUsageIterator EMPTY_LABEL_USAGE_ITERATOR = new LabelUsageIterator() {

        public final void reset() { /* no-op */ }
        public final boolean hasNext() { return false; }
        public final LabelUsage next() { throw new NoSuchElementException(); }
        public final int size() { return 0; }
        public final boolean isEmpty() { return true; }
        // Unlike next, which throws, remove here does nothing instead of throwing.
        public final void remove() { /* no-op */ } 
        public final LabelUsage nextLabelUsage() { return next(); }
        @Override public final LabelUsageIterator copy() { return this; }
    };

    default LabelUsage nextLabelUsage() {

        return next();

    }
    /**
     * Narrowed so a copy keeps the LabelUsage iterator type.
     */
    @Override
    LabelUsageIterator copy();
}
