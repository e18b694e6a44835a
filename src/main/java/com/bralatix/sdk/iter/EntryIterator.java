package com.bralatix.sdk.iter;

import com.bralatix.sdk.Entry;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * An {@link java.util.Iterator} whose {@link Entry} objects are presented in
 * some sort order. <p/> An "empty" instance contains no {@link Entry} items and
 * returns <code>false</code> from {@link #hasNext()}.
 */
public interface EntryIterator extends TractionIterator<Entry> {

	/**
	 * Sort order 2 is the shared default; withSortOrder(2) hands back this same instance instead
	 * of allocating a new one.
	 */
	public static final EntryIterator	EMPTY_ENTRY_ITERATOR = new EmptyEntryIterator(2);

	public default Entry nextEntry() {

	    return next();

	}

	public int getSortOrder();

	@Override
	public EntryIterator copy();

	/**
	 * @return <code>true</code> if this iterator returns results from an
	 *         external search engine, <b>else</b> <code>false</code>
	 * @empty.result <code>false</code>
	 */
	public default boolean fromExternalSearchEngineResults() {
		return false;
	}

	@SuppressWarnings("javadoc")
	final static class EmptyEntryIterator extends GenericEntryIterator {

		private final int sortOrder;

		public static final EntryIterator withSortOrder(int sortOrder) {
			// Reuses the shared constant for order 2, so callers asking for that order always get
			// one identical object.
			if (sortOrder == 2) return EntryIterator.EMPTY_ENTRY_ITERATOR;
			else return new EmptyEntryIterator(sortOrder);
		}

		private EmptyEntryIterator(int sortOrder) {
			this.sortOrder = sortOrder;
		}

		@Override
		public final boolean equals(Object other) {
			if (other instanceof EmptyEntryIterator) {
				EntryIterator otherEntryIterator = (EntryIterator) other;
				// Only another empty instance with the same sort order counts as equal, so the
				// comparison stays symmetric.
				if (!otherEntryIterator.hasNext() && sortOrder == otherEntryIterator.getSortOrder()) return true;
				else return false;
			} else return false;
		}

		@Override
		public final int hashCode() {
			// The hash depends only on sortOrder, consistent with equals between empty instances.
			return Objects.hash(sortOrder);
		}

		@Override
		public final String toString() {
			return "empty EntryIterator " + sortOrder;
		}

		@Override
		public final int getSortOrder() {
			return sortOrder;
		}

		@Override
		public final void reset() {
			return;
		}

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final Entry nextEntry() {
			throw new NoSuchElementException();
		}

		@Override
		public final EntryIterator copy() {
			// Returning this is possible because the instance has no position or other mutable
			// state.
			return this;
		}
	} /* end class EmptyEntryIterator */
}
