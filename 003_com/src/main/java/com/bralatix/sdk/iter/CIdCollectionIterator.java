package com.bralatix.sdk.iter;

import com.bralatix.sdk.CIdCollection;

/**
 * Interface for iterating over a set of {@link CIdCollection}s.
 */
public interface CIdCollectionIterator extends TractionIterator<CIdCollection> {


    /**
     * Narrows the return type so copies stay CIdCollection iterators.
     */
    @Override
    CIdCollectionIterator copy();
    
    
}
