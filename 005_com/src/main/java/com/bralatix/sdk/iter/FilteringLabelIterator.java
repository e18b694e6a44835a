package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;

import java.util.function.Predicate;

public final class FilteringLabelIterator extends FilteringTractionIterator<Label, LabelIterator> implements LabelIterator {

	public FilteringLabelIterator(LabelIterator iterator, Predicate<? super Label> filter) {
		super(iterator, filter);
	}

	@Override
	public final Label nextLabel() {
		return next();
	}

	@Override
	public final LabelIterator copy() {
		// Passes a copy of the wrapped iterator, so both instances advance independently.
		return new FilteringLabelIterator(this.wrap.copy(), this.filter);
	}
}
