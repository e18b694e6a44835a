/*
 * Unified search result iterator over an in-memory collection that records the maximum number of
 * results requested; because the whole collection is already held, it reports that its source had
 * no further results.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.search.unified.UnifiedSearchResult;

public final class CollectionUnifiedSearchResultIterator<T> extends TractionCollectionIterator<UnifiedSearchResult<? extends T>> implements UnifiedSearchResultIterator<T> {

	private final int maxRequested;
	
	public CollectionUnifiedSearchResultIterator(Iterable<? extends UnifiedSearchResult<? extends T>> collection, int maxRequested) {
		super(collection);
		this.maxRequested = maxRequested;
	}
	
	@Override
	public final UnifiedSearchResult<? extends T> nextResult() {
		// The cast restates the element type given to the superclass and checks nothing at
		// runtime, since generic types are erased.
		return (UnifiedSearchResult<? extends T>) next();
	}

	@Override
	public final boolean lastResultSourceHadMoreResults() {
		// All results are already in the collection.
		return false;
	}

	@Override
	public final int getMaxRequested() {
		return maxRequested;
	}

	@Override
	public final UnifiedSearchResultIterator<T> copy() {
		return new CollectionUnifiedSearchResultIterator<>(iterable,maxRequested);
	}

}
