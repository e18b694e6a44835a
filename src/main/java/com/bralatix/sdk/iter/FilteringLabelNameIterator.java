package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelName;

import java.util.function.Predicate;

/**
 * Filtering {@link LabelNameIterator}, allows <code>LabelName</code>
 * objects to be discarded from the returned results.
 */
public final class FilteringLabelNameIterator extends FilteringTractionIterator<LabelName, LabelNameIterator> implements LabelNameIterator {

	public FilteringLabelNameIterator(LabelNameIterator wrap, Predicate<? super LabelName> filter) {
		super(wrap, filter);
	}

	@Override
	public final LabelName nextLabelName() {
		return next();
	}

	@Override
	public final LabelNameIterator copy() {
		// Passes a copy of the wrapped iterator, so the original and the copy advance
		// independently.
		return new FilteringLabelNameIterator(this.wrap.copy(), this.filter);
	}
}
