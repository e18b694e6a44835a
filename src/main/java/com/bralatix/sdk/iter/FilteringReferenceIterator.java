/*
 * Filters a ReferenceIterator with a predicate; copy filters a copy of the wrapped iterator with
 * the same predicate.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;

import java.util.function.Predicate;

/**
 * Implementation of {@link TractionIterator} which removes {@link Reference}s according to the filter.
 *
 */
public final class FilteringReferenceIterator extends FilteringTractionIterator<Reference, ReferenceIterator> implements ReferenceIterator {

    public FilteringReferenceIterator(ReferenceIterator iter, Predicate<? super Reference> filter) {
        super(iter, filter);
    }

    @Override
    public final ReferenceIterator copy() {
        return new FilteringReferenceIterator(wrap.copy(), filter);
    }

    @Override
    public final ReferenceType getMainType() {
        // The main type is asked of the wrapped iterator on each call rather than stored, so
        // filtering never changes it.
        return wrap.getMainType();
    }
    
    
}
