/*
 * Uses the current search engine's connector as the content search suggester for SuggestionsTag.
 * If no engine is current, it returns null and no suggester is available.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

public final class SearchEngineContentSearchSuggestionsTag extends SuggestionsTag {

	public SearchEngineContentSearchSuggestionsTag(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final ContentSearchSuggester getContentSearchSuggester(Scope scope) {
		final SearchEngine engine = scope.getCurrent(SearchEngine.class);
		
		if (engine == null) {
			return null;
		}
		
		return engine.getSearchConnector();
	}
}
