/*
 * Picks the content search suggester from the current user's preferences, read through the scope's
 * context, so suggestions follow each user's own setting rather than the current engine.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ContentSearchSuggester;

public final class PreferredContentSearchSuggestionsTag extends SuggestionsTag {

	public PreferredContentSearchSuggestionsTag(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final ContentSearchSuggester getContentSearchSuggester(Scope scope) {
		return scope.getContext().
			getUser().
			getUserPreferences(scope.getContext()).
			getContentSearchSuggester();
	}
}
