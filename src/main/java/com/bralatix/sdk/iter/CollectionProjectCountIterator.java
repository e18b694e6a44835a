/*
 * Iterates project counts from any Iterable while reporting the sort order passed in at
 * construction. The order is stored, not checked against the counts, and copy carries the same
 * results and sort order into a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

public final class CollectionProjectCountIterator extends
        TractionCollectionIterator<ProjectCount> implements
        ProjectCountIterator {
    
    
    private final ProjectActivity.SortOrder sortOrder;
    

    public CollectionProjectCountIterator(
            final Iterable<? extends ProjectCount> counts,
            final ProjectActivity.SortOrder sortOrder) {
        super(counts);
        this.sortOrder = sortOrder;
    }
    
    
    @Override
    public final ProjectActivity.SortOrder getSortOrder() {
        return sortOrder;
    }
    
    
    @Override
    public final ProjectCountIterator copy() {
        return new CollectionProjectCountIterator(results, sortOrder);
    }


    
}
