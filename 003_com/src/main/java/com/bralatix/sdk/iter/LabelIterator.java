package com.bralatix.sdk.iter;

import com.bralatix.sdk.Label;

import java.util.NoSuchElementException;

/**
 * An iterator for {@link Label}s
 *
 */
public interface LabelIterator extends TractionIterator<Label> {
	
	/**
	 * An unmodifiable, reusable empty {@link LabelIterator} instance
	 */
	public final LabelIterator EMPTY_LABEL_ITERATOR = new LabelIterator() {
		
		// One instance is shared by all callers, so it must hold no state and refuses removal.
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
		public final Label next() {
			// Callers should check hasNext first; this one never has an element.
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
		public final LabelIterator copy() {
			return this;
		}
	};
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public LabelIterator copy();
	
}
