/*
 * Iterates label usages from any Iterable through TractionCollectionIterator; copy wraps the same
 * results in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelUsage;

public final class CollectionLabelUsageIterator extends
        TractionCollectionIterator<LabelUsage> implements LabelUsageIterator {
    
    
    public CollectionLabelUsageIterator(
            final Iterable<? extends LabelUsage> results) {
        super(results);
    }
    
    
    @Override
    public final LabelUsageIterator copy() {
        return new CollectionLabelUsageIterator(results);
    }
    
}
