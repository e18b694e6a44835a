package com.bralatix.sdk.iter;

import com.bralatix.sdk.PageNameOperation;

import java.util.NoSuchElementException;

public interface PageNameOperationIterator extends TractionIterator<PageNameOperation> {
	
	/**
	 * Stateless empty singleton that every caller can share.
	 */
	public final PageNameOperationIterator EMPTY_PAGE_NAME_OPERATION_ITERATOR = new PageNameOperationIterator() {
		
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		// Nothing to rewind, so reset does nothing.
		@Override
		public final void reset() { }

		@Override
		public final boolean hasNext() {
			return false;
		}

		@Override
		public final PageNameOperation next() {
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
		public final PageNameOperationIterator copy() {
			return this;
		}
	};
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public PageNameOperationIterator copy();
}
