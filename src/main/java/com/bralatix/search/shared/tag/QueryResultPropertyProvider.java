/*
 * Exposes the engine's current query result to AbstractSearchEngineObjectConfigProvider as a
 * property source. It returns null when the scope holds no query result.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;

public final class QueryResultPropertyProvider
	extends AbstractSearchEngineObjectConfigProvider
{

	@Override
	public final GetProperty getConfig(
		final Scope scope,
		final SearchEngine engine
	) {
		final QueryResult<?,?> result = engine.getCurrentQueryResult(scope);
		if (result == null) {
			return null;
		}
		return result.asGetProperty();
	}

}
