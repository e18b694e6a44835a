/*
 * Tests whether the scope has a current search result, looked up via
 * SearchEngineResultDocuments.getCurrentSearchResult rather than a direct scope lookup.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;
import com.bralatix.sdk.search.SearchResult;

public final class ScopeHasSearchResult extends ScopeHasCurrent<SearchResult<?>> {

	//
	// ScopeHasCurrent interface
	//

	@Override
	protected final SearchResult<?> getCurrent(Scope scope) {
		return SearchEngineResultDocuments.getCurrentSearchResult(scope);
	}

}
