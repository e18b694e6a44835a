package com.bralatix.sdk.iter;

import com.bralatix.sdk.view.ProjectActivity;
import com.bralatix.sdk.view.ProjectCount;

/**
 * An implementation of {@link ProjectCountIterator}
 * that iterates over a collection of project counts.
 */
public final class CollectionProjectCountIterator
extends TractionCollectionIterator<ProjectCount>
implements ProjectCountIterator {

	private final ProjectActivity.SortOrder sortOrder;
	
	/**
	 * 
	 * @param counts The project counts
	 * @param sortOrder The sort order applied to the counts.
	 * Null if unknown.
	 */
	public CollectionProjectCountIterator(Iterable<? extends ProjectCount> counts, ProjectActivity.SortOrder sortOrder) {
		// The counts are kept exactly as given; this class does not sort them.
		super(counts);
		// Null means the order is unknown, and getSortOrder() then returns null.
		this.sortOrder = sortOrder;
	}

	@Override
	public final ProjectCount nextProjectCount() {
		return next();
	}

	@Override
	public final ProjectActivity.SortOrder getSortOrder() {
		return sortOrder;
	}

	@Override
	public final ProjectCountIterator copy() {
		return new CollectionProjectCountIterator(iterable,sortOrder);
	}
	
}
