package com.bralatix.sdk.iter;

import com.bralatix.sdk.User;

import java.util.NoSuchElementException;

public interface UserIterator extends TractionIterator<User> {
	
	/**
	 * Shared empty singleton with no state.
	 */
	public final UserIterator EMPTY = new UserIterator() {
		
		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public final void reset() { }

		@Override
		public final boolean hasNext() {
			return false;
		}

		// Never has an element, so next always throws.
		@Override
		public final User next() {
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
		public final UserIterator copy() {
			return this;
		}
	};
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public UserIterator copy();

}
