/*
 * Adapts the generic minimum-limiting wrapper to entries: it reads each entry's own date for the
 * limiting and forwards sort order to the wrapped iterator. A copy wraps a copy of that iterator
 * with the same minimum and focus range.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Entry;

import java.util.Date;

public final class MinLimitingEntryIterator extends MinLimitingIterator<EntryIterator, Entry> implements EntryIterator {
	
	public MinLimitingEntryIterator(final EntryIterator wrap, final int min, final DateRange focusRange) {
		super(wrap, min, focusRange);
	}

	@Override
	protected final Date getDate(Entry item) {
		return item.getDate();
	}

	@Override
	public final int getSortOrder() {
			return wrap.getSortOrder();
	}

	@Override
	public final EntryIterator copy() {
		return new MinLimitingEntryIterator(wrap.copy(), min, focusRange);
	}
}
