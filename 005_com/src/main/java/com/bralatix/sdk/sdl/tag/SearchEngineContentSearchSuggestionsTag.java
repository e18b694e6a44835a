/*
 * Supplies the suggestions tag with the search connector of the search engine that SearchEngineTag
 * put in the scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

public final class SearchEngineContentSearchSuggestionsTag extends SuggestionsTag {
	public SearchEngineContentSearchSuggestionsTag(Configuration config) {
		super(config);
	}


	@Override
	protected final ContentSearchSuggester getContentSearchSuggester(Scope scope) {
		SearchEngine<?, ?> engine = SearchEngineTag.getCurrentSearchEngine(scope);
		// With no current engine there is no connector, so null is returned.
		if (engine == null) {
			return null;
		}
		return engine.getSearchConnector();
	}

}
