package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;

/**
 * Provides the query of the current {@link QueryResult} for a specified
 * search engine as properties.
 * 
 */
public final class SearchQueryPropertyProvider extends AbstractSearchEngineObjectConfigProvider
{
    @Override
    protected final GetProperty getConfig(Scope scope, SearchEngine engine)
    {
        QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);
        if (result == null)
        {
            // Without a current query result no properties are provided; the result is null.
            return null;
        }
        return result.getQuery().asGetProperty();
    }
}
