/*
 * Iterates label activities from any Iterable through TractionCollectionIterator; copy wraps the
 * same results in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelActivity;

public final class CollectionLabelActivityIterator extends
        TractionCollectionIterator<LabelActivity> implements
        LabelActivityIterator {
    
    
    public CollectionLabelActivityIterator(
            final Iterable<? extends LabelActivity> results) {
        super(results);
    }
    
    
    @Override
    public final LabelActivityIterator copy() {
        return new CollectionLabelActivityIterator(results);
    }
    
}
