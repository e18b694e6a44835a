/*
 * Iterator over PageNameOperation values that adds nextPageNameOperation, a typed call forwarding
 * to next, and a shared instance holding no operations.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.PageNameOperation;

import java.util.NoSuchElementException;

/**
 * Iterator allowing for easy access to PageNameOperation instances
 * @see PageNameOperation
 * @see TractionIterator
 */
public interface PageNameOperationIterator extends TractionIterator<PageNameOperation> {

    /**
     * With nothing to hold, copy returns this same instance; hasNext is always false, next throws
     * NoSuchElementException and remove throws UnsupportedOperationException.
     */
    public static final PageNameOperationIterator EMPTY_PAGE_NAME_OPERATION_ITERATOR = new PageNameOperationIterator() {

        public final void reset() { /* no-op */ }
        public final boolean hasNext() { return false; }
        public final PageNameOperation next() { throw new NoSuchElementException(); }
        public final int size() { return 0; }
        public final boolean isEmpty() { return true; }
        public final void remove() { throw new UnsupportedOperationException(); } 
        public final PageNameOperation nextPageNameOperation() { return next(); }
        @Override public final PageNameOperationIterator copy() { return this; }
    };

    default PageNameOperation nextPageNameOperation() {

        return next();

    }
    /**
     * Narrowed so a copy keeps the PageNameOperation iterator type.
     */
    @Override
    PageNameOperationIterator copy();
}
