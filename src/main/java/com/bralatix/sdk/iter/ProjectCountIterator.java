package com.bralatix.sdk.iter;

import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Iterator over ProjectCounts that also reports its sort order.
 */
public interface ProjectCountIterator extends TractionIterator<ProjectCount> {
	
	public final ProjectCountIterator EMPTY_PROJECT_COUNT_ITERATOR = new ProjectCountIterator() {
		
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
		public final ProjectCount next() {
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
		public final ProjectActivity.SortOrder getSortOrder() {
			return ProjectActivity.SortOrder.NONE;
		}

		@Override
		public final ProjectCountIterator copy() {
			return this;
		}
	};

	/**
	 * Must never be null; implementations with no ordering return NONE.
	 */
	@Nonnull
	public ProjectActivity.SortOrder getSortOrder();
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public ProjectCountIterator copy();

}
