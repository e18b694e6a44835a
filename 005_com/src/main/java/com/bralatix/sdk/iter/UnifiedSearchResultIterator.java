/*
 * Iterates unified search results, adding a typed nextResult(), whether the last result's source
 * had more results, and the maximum requested.
 */
package com.bralatix.sdk.iter;

import com.bralatix.sdk.search.unified.UnifiedSearchResult;

public interface UnifiedSearchResultIterator<T> extends TractionIterator<UnifiedSearchResult<? extends T>>
{
	public UnifiedSearchResult<? extends T> nextResult();
	public boolean lastResultSourceHadMoreResults();
	public int getMaxRequested();
	@Override public UnifiedSearchResultIterator<T> copy();
}
