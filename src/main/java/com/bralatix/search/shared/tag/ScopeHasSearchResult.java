/*
 * A ScopeHasCurrent check that is true when SearchEngineResultDocuments finds a current search
 * result in the scope.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.ScopeHasCurrent;
import com.bralatix.sdk.search.SearchResult;

public final class ScopeHasSearchResult extends ScopeHasCurrent<SearchResult<?>> {

	public ScopeHasSearchResult(final Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final SearchResult<?> getCurrent(final Scope scope) {
		return SearchEngineResultDocuments.getCurrentSearchResult(scope);
	}

}
