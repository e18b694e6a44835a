package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

public abstract class GenericEntryIterator extends GenericTractionIterator<Entry> implements EntryIterator {

	/**
	 * Returns the argument iterator if it is an {@link EntryIterator} instance, returns a
	 * new wrapping {@link EntryIterator} instance backed by the iterator argument if that
	 * is a bare {@link TractionIterator}, and returns <code>null</code> if the argument was
	 * <code>null</code>.
	 * 
	 * 	@null.arg means that <code>null</code> is returned.
	 */
	public static final EntryIterator forTractionEntryIterator(TractionIterator<Entry> iter) {
		// A null argument gives null, not an empty iterator, so callers must check the result.
		if (iter == null) return null;
		else if (iter instanceof EntryIterator) return (EntryIterator)iter;
		else return new TractionEntryIteratorAdapter(iter);
	}

	private static final class TractionEntryIteratorAdapter extends GenericEntryIterator {

		private final TractionIterator<Entry> iter;

		private TractionEntryIteratorAdapter(TractionIterator<Entry> iter) {
			this.iter = iter;
		}

		@Override
		public final Entry nextEntry() {
			return this.iter.next();
		}

		@Override
		public final int getSortOrder() {
			// Sort order 0 is reported because a bare TractionIterator carries no sort order.
			return 0;
		}

		@Override
		public final EntryIterator copy() {
			return new TractionEntryIteratorAdapter(this.iter.copy());
		}

		@Override
		public final void reset() {
			this.iter.reset();
		}

		@Override
		public final boolean hasNext() {
			return this.iter.hasNext();
		}

		@Override
		public final int size() {
			// Size and emptiness are those of the wrapped iterator.
			return this.iter.size();
		}
		
		@Override
		public final boolean isEmpty() {
			return this.iter.isEmpty();
		}
	} /* end class TractionEntryIteratorAdapter */

	/**
	 * Subclasses give the next entry here; {@link #next()} returns it.
	 */
	@Override
	public abstract Entry nextEntry();

	@Override
	public final Entry next() {
		// Every subclass gets its next() from nextEntry(), so nextEntry() must not call next(), or
		// the two would recurse.
		return nextEntry();
	}
}
