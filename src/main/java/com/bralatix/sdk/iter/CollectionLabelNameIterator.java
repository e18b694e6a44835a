/*
 * Iterates label names from any Iterable through TractionCollectionIterator; copy wraps the same
 * results in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelName;

public class CollectionLabelNameIterator extends
        TractionCollectionIterator<LabelName> implements LabelNameIterator {
    
    
    public CollectionLabelNameIterator(
            final Iterable<? extends LabelName> labelNames) {
        super(labelNames);
    }
    
    
    @Override
    public final LabelNameIterator copy() {
        return new CollectionLabelNameIterator(results);
    }
    
}
