/*
 * Exposes the query behind a search engine's current query result as properties for the provider
 * base class. It gives null when the engine has no current result in scope.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;

public final class SearchQueryPropertyProvider
    extends AbstractSearchEngineObjectConfigProvider
{
    @Override
    protected final GetProperty getConfig(
        Scope scope, SearchEngine<?, ?> engine )
    {
        QueryResult<?, ?> result = engine.getCurrentQueryResult( scope );
        if ( result == null )
        {
            return null;
        }

        return result.getQuery().asGetProperty();
    }
}
