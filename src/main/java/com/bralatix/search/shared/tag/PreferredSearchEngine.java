/*
 * Selects the search engine stored in the personal preferences of the scope's context and passes
 * it to SearchEngineTag with the flag false.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;

public final class PreferredSearchEngine extends SearchEngineTag {

	public PreferredSearchEngine(Configuration configuration) {
		super(configuration);
	}

	@Override
	protected final SearchEngineTag.SelectedSearchEngine getSelectedEngine(
		final Scope scope
	) {
		return new SelectedSearchEngine(
			scope.getContext().getPersonal().getPreferences().getSearchEngine(),
			false
		);
	}
}
