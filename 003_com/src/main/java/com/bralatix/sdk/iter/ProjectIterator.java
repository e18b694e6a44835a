package com.bralatix.sdk.iter;

import com.bralatix.sdk.Project;

import java.util.NoSuchElementException;

/**
 * An iterator for {@link Project}s
 *
 */
public interface ProjectIterator extends TractionIterator<Project> {

	/**
	 * An unmodifiable, reusable empty {@link ProjectIterator} instance
	 */
	final ProjectIterator EMPTY_PROJECT_ITERATOR = new ProjectIterator() {
		
		// Shared stateless instance; removing is always refused.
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

		// Never has an element, so next always throws.
		@Override
		public final Project next() {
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
		public final ProjectIterator copy() {
			return this;
		}
	};
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public ProjectIterator copy();
}
