package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

/**
 * Outputs a set of content search suggestions for the current search engine.
 */
public final class SearchEngineContentSearchSuggestionsTag extends SuggestionsTag {

	//
	// SuggestionsTag interface
	//

	@Override
	protected final ContentSearchSuggester getContentSearchSuggester(Scope scope) {
		// Returns null when the scope has no current engine; otherwise the engine's search
		// connector serves as the suggester.
		SearchEngine<?, ?> engine = scope.getCurrent(SearchEngine.class);
		if (engine == null) {
			return null;
		}

		return engine.getSearchConnector();
	}

}
