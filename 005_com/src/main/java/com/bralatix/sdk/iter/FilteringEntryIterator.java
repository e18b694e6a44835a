package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

import java.util.function.Predicate;

/**
 * Filters entries based on a {@link Predicate} argument.
 */
public final class FilteringEntryIterator extends FilteringTractionIterator<Entry, EntryIterator> implements EntryIterator {

	private final int wrappedSortOrder;

	public FilteringEntryIterator(EntryIterator wrap, Predicate<? super Entry> filter) {
		super(wrap, filter);
		// The sort order is captured once at construction, because filtering drops elements but
		// never reorders them.
		wrappedSortOrder = wrap.getSortOrder();
	}

	@Override
	public final Entry nextEntry() {
		return next();
	}

	@Override
	public final int getSortOrder() {
		return this.wrappedSortOrder;
	}

	@Override
	public final EntryIterator copy() {
		// Passes a copy of the wrapped iterator, so the original and the copy advance
		// independently.
		return new FilteringEntryIterator(this.wrap.copy(), this.filter);
	}
}
