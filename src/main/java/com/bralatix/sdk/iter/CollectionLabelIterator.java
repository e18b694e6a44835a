/*
 * Iterates labels from any Iterable through TractionCollectionIterator; copy wraps the same
 * results in a new instance.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;

public class CollectionLabelIterator extends TractionCollectionIterator<Label>
        implements LabelIterator {
    

    public CollectionLabelIterator(final Iterable<? extends Label> labels) {
        super(labels);
    }
    
    
    @Override
    public final LabelIterator copy() {
        return new CollectionLabelIterator(results);
    }

    
}
