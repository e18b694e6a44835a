package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;

import java.util.function.Predicate;

/**
 * Implementation of {@link TractionIterator} which filters out labels which do not
 * match the filter.
 *
 */
public final class FilteringLabelIterator extends FilteringTractionIterator<Label, LabelIterator> implements LabelIterator {
    
    public FilteringLabelIterator(LabelIterator iterator, Predicate<? super Label> filter) {
        super(iterator, filter);
    }

    @Override
    public final LabelIterator copy() {
        // The copy wraps a copy of the wrapped iterator, so the two advance independently.
        return new FilteringLabelIterator(wrap.copy(), filter);
    }

}
