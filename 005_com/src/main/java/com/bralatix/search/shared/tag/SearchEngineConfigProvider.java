/*
 * Supplies the given engine's published configuration, read with the scope's context, as the
 * property source for the search engine config provider.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

public final class SearchEngineConfigProvider extends AbstractSearchEngineObjectConfigProvider {

	//
	// AbstractSearchEngineObjectConfigProvider interface
	//

	@Override
	protected final GetProperty getConfig(Scope scope, SearchEngine<?, ?> engine) {
		return engine.getPublishedConfiguration(scope.getContext());
	}

}
