package com.bralatix.sdk.iter;

import com.bralatix.sdk.Item;

import java.util.NoSuchElementException;

/**
 * An iterator for {@link Item}s
 *
 */
public interface ItemIterator extends TractionIterator<Item> {

	/**
	 * An unmodifiable, reusable empty {@link ItemIterator} instance
	 */
	final ItemIterator EMPTY_ITEM_ITERATOR = new ItemIterator() {

		// The shared instance has no state, so remove always refuses and reset has nothing to
		// rewind.
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public final void reset() {}

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final Item next() {
			throw new NoSuchElementException();
		}

		// Zero here matches size, which is what the interface's default would return anyway.
		@Override
		public final int getNumItemsDisplayed() {
			return 0;
		}

		@Override
		public final int size() {
			return 0;
		}

		@Override
		public final boolean isEmpty() {
			return true;
		}

		@Override
		public final ItemIterator copy() {
			return this;
		}
	};

	/**
	 * Gets the number of items that
	 * would have been displayed in any truncated view of this page's contents.
	 * 
	 * @return The number of items that would have been displayed in any
	 *         truncated view of this page's contents.
	 */
	public default int getNumItemsDisplayed() {
		// By default nothing is truncated, so every item counts as displayed.
		return size();
	}

	@Override
	public int size();
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public ItemIterator copy();
	
}
