/*
 * Lists the server's search engines that report themselves available, as the choices of a
 * ConfiguredElementSelect.
 */
package com.bralatix.settings.special;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.SearchEngine;

import java.util.Collection;
import java.util.stream.Collectors;

public final class SearchEngineSelect extends ConfiguredElementSelect<SearchEngine> {
	
	// STRUCTORS

	public SearchEngineSelect(final Configuration configuration) {
		super(configuration);
	}

	// EXTENSION

	@Override
	protected final Collection<? extends SearchEngine> getElements(final Context ctx) {
		// Builds a new list on each call, so an engine whose availability changes is included or
		// dropped the next time the options are gathered; the context is not used.
		return ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines()
				.stream()
				.filter(SearchEngine::isAvailable)
				.collect(Collectors.toList());
	}

}
