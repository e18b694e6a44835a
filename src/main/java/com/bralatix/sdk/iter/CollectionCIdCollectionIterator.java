/*
 * Iterates CIdCollections from any Iterable through TractionCollectionIterator; copy wraps the
 * same results in a new instance of this concrete type.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.CIdCollection;

/**
 * {@link CIdCollectionIterator} that consumes a collection of {@link CIdCollection}s.
 */
public final class CollectionCIdCollectionIterator extends
        TractionCollectionIterator<CIdCollection> implements CIdCollectionIterator {
    
    
    public CollectionCIdCollectionIterator(
            final Iterable<? extends CIdCollection> coll) {
        super(coll);
    }

    
    @Override
    public final CollectionCIdCollectionIterator copy() {
        return new CollectionCIdCollectionIterator(results);
    }
    
}
