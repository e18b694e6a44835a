package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

/**
 * Outputs a set of content search suggestions for the user's preferred search
 * engine.
 */
public final class PreferredContentSearchSuggestionsTag extends SuggestionsTag {

	//
	// SuggestionsTag interface
	//

	@Override
	protected final ContentSearchSuggester getContentSearchSuggester(Scope scope) {
		// Use the suggester from the user's preferences
		return scope.getContext().getUser()
			.getUserPreferences(scope.getContext()).getContentSearchSuggester();
	}

}
