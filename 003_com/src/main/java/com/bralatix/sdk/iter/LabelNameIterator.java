package com.bralatix.sdk.iter;

import com.bralatix.sdk.LabelName;

import java.util.NoSuchElementException;

/**
 * An iterator for {@link LabelName}s
 *
 */
public interface LabelNameIterator extends TractionIterator<LabelName> {

	/**
	 * An unmodifiable, reusable empty {@link LabelNameIterator} instance
	 */
	public final LabelNameIterator EMPTY_LABEL_NAME_ITERATOR = new LabelNameIterator() {

		// Stateless shared instance; removal is always refused.
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		// Nothing to rewind, so reset does nothing.
		@Override
		public final void reset() {

		}

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final LabelName next() {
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
		public final LabelNameIterator copy() {
			return this;
		}
	};
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public LabelNameIterator copy();
	
}
