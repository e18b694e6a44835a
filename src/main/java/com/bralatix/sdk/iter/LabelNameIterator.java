/*
 * Iterator over LabelName values whose nextLabelName forwards to next, together with a shared
 * instance that yields nothing.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelName;

import java.util.NoSuchElementException;

/**
 * Iterator allowing for easy access to LabelName instances
 * @see LabelName
 * @see TractionIterator
 */
public interface LabelNameIterator extends TractionIterator<LabelName>  {

    /**
     * Holds no elements or position, so copy returns this instance; next throws
     * NoSuchElementException and remove is unsupported.
     */
    public static final LabelNameIterator EMPTY_LABEL_NAME_ITERATOR = new LabelNameIterator() {
        
        public final void reset() { /* no-op */ }
        public final boolean hasNext() { return false; }
        public final LabelName next() { throw new NoSuchElementException(); }
        public final int size() { return 0; }
        public final boolean isEmpty() { return true; }
        public final void remove() { throw new UnsupportedOperationException(); } 
        public final LabelName nextLabelName() { return next(); }
        @Override public final LabelNameIterator copy() { return this; }
    };
    
    default LabelName nextLabelName() {
    
        return next();
    
    }
    /**
     * Narrowed so a copy is still a LabelNameIterator.
     */
    @Override
    LabelNameIterator copy();
}
