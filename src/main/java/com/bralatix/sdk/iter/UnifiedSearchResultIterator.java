package com.bralatix.sdk.iter;

import com.bralatix.sdk.search.unified.UnifiedSearchResult;

/**
 * Iterator over unified search results whose values are T or a subtype.
 */
public interface UnifiedSearchResultIterator<T> extends TractionIterator<UnifiedSearchResult<? extends T>> {
	
	/**
	 * If the source of the last result returned by {@link #next()} had more results than were returned
	 * @return if the source of the last result returned by {@link #next()} had more results
	 */
	public boolean lastResultSourceHadMoreResults();
	
	/**
	 * The upper limit of results asked for in the search.
	 */
	public int getMaxRequested();
	
	/**
	 * Gets a copy of this iterator that can be operated independently (not necessarily starting in the same state but ideally from the start)
	 */
	@Override
	public UnifiedSearchResultIterator<T> copy();
}
