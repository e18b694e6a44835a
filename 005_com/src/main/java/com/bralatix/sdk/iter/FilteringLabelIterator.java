/*
 * Label-typed filter whose nextLabel and copy route through the shared filtering base.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;

import java.util.function.Predicate;

public final class FilteringLabelIterator extends FilteringTractionIterator<Label, LabelIterator> implements LabelIterator {

	public FilteringLabelIterator(LabelIterator iterator, Predicate<? super Label> filter) {
		super(iterator, filter);
	}

	@Override
	public final Label nextLabel() {
		// Like next(), returns null with a logged warning once no label passes the filter.
		return next();
	}

	@Override
	public final LabelIterator copy() {
		return new FilteringLabelIterator(this.wrap, this.filter);
	}
}
