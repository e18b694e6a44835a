/*
 * Picks the search engine named in the current user's preferences and hands that name, with a
 * false flag, to the base tag.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;

public final class PreferredSearchEngine extends SearchEngineTag {

	//
	// SearchEngineTag interface
	//

	@Override
	protected final SelectedSearchEngine getSelectedEngine(Scope scope) {
		String prefName = scope.getContext().getUser()
			.getUserPreferences(scope.getContext()).getSearchEngine();
		return new SelectedSearchEngine(prefName, false);
	}

}
