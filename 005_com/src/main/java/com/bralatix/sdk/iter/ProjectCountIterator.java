/*
 * Typed iterator over ProjectCount that also exposes a ProjectActivity sort order. It has a shared
 * empty instance whose sort order is NONE. Implementations must supply nextProjectCount and
 * getSortOrder.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

import java.util.NoSuchElementException;

/**
 * Iterator allowing for easy access to the ProjectCount objects
 * @see ProjectCount
 * @see TractionIterator
 */
public interface ProjectCountIterator extends TractionIterator<ProjectCount> {
    /**
     * Holds no state, so copy returns itself; hasNext is false and next throws
     * NoSuchElementException.
     */
    public static final ProjectCountIterator EMPTY_PROJECT_COUNT_ITERATOR = new ProjectCountIterator() {
        public final void reset() { /* no-op */ }
        public final boolean hasNext() { return false; }
        public final ProjectCount next() { throw new NoSuchElementException(); }
        public final int size() { return 0; }
        public final boolean isEmpty() { return true; }
        public final void remove() { throw new UnsupportedOperationException(); } 
        public final ProjectCount nextProjectCount() { return next(); }
        // The empty iterator reports no ordering.
        public final ProjectActivity.SortOrder getSortOrder() { return ProjectActivity.SortOrder.NONE; }
        @Override public final ProjectCountIterator copy() { return this; }
    };

    /**
     * Has no default here, unlike the sibling iterators, so each implementation must provide it.
     */
    ProjectCount nextProjectCount();
    ProjectActivity.SortOrder getSortOrder();
    @Override
    ProjectCountIterator copy();

}
