/*
 * Exposes the engine's current query result to templates as properties through asGetProperty, or
 * returns null when the engine has no current result in this scope.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;

public final class QueryResultPropertyProvider extends AbstractSearchEngineObjectConfigProvider {

	//
	// AbstractSearchEngineObjectConfigProvider interface
	//

	@Override
	public final GetProperty getConfig(Scope scope, SearchEngine<?, ?> engine) {
		QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);
		if (result == null) {
			return null;
		}

		return result.asGetProperty();
	}

}
