/*
 * Gives AbstractSearchEngineObjectConfigProvider the configuration that the engine publishes for
 * the scope's context as its property source.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Provides the published configuration of the search engine.
 */
public final class SearchEngineConfigProvider
	extends AbstractSearchEngineObjectConfigProvider
{

	@Override
	protected final GetProperty getConfig(
		Scope scope,
		SearchEngine engine
	) {
		return engine.getPublishedConfiguration(scope.getContext());
	}

}
