/*
 * Iterates a fixed Iterable of references and records an optional main reference type alongside
 * it; copy builds a new iterator over the same results with the same main type.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;

/**
 * Implementation of {@link TractionIterator} which selects from a {@link Collection}
 *
 */
public final class CollectionReferenceIterator extends TractionCollectionIterator<Reference> implements ReferenceIterator {
    
    private final ReferenceType mainType;
    
    public CollectionReferenceIterator(Iterable<? extends Reference> results) {
        // The main type is null here, and getMainType then returns null.
        this(results, null);
    }
    
    public CollectionReferenceIterator(Iterable<? extends Reference> results, ReferenceType mainType) {
        super(results);
        this.mainType = mainType;
    }
    
    @Override
    public final ReferenceIterator copy() {
        return new CollectionReferenceIterator(results, mainType);
    }

    @Override
    public final ReferenceType getMainType() {
        return mainType;
    }
    
}
