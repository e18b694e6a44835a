package com.bralatix.sdk.iter;

import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;

import java.util.function.Predicate;

/**
 * Filters {@link Reference} objects based on a {@link Predicate}.
 */
public final class FilteringReferenceIterator extends FilteringTractionIterator<Reference, ReferenceIterator> implements ReferenceIterator {

	public FilteringReferenceIterator(ReferenceIterator iter, Predicate<? super Reference> filter) {
		super(iter, filter);
	}

	@Override
	public final Reference nextReference() {
		return next();
	}

	@Override
	public final ReferenceIterator copy() {
		// Like the other filtering iterators, this copies the wrapped iterator, so the copy
		// advances independently.
		return new FilteringReferenceIterator(wrap.copy(), filter);
	}

	@Override
	public final ReferenceType getMainType() {
		// Reports the wrapped iterator's main type unchanged, even if the filter removes every
		// element of that type.
		return wrap.getMainType();
	}
}
