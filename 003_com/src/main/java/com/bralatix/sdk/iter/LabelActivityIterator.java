package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelActivity;

import java.util.NoSuchElementException;

/**
 * An iterator for {@link LabelActivity}s
 *
 */
public interface LabelActivityIterator extends TractionIterator<LabelActivity> {
	
	/**
	 * An unmodifiable, reusable empty {@link LabelActivityIterator} instance
	 */
	public final LabelActivityIterator EMPTY_LABEL_ACTIVITY_ITERATOR = new LabelActivityIterator() {
		
		// Stateless shared instance, so there is nothing to remove.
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
		public final LabelActivity next() {
			// hasNext is always false, so following the Iterator contract next must throw.
			throw new NoSuchElementException();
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
		public final LabelActivityIterator copy() {
			return this;
		}
	};
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public LabelActivityIterator copy();
}
