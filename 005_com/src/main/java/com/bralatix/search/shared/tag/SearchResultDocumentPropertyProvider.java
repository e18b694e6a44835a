package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

/**
 * Config tag property provider that provides a property set from the document
 * of a search result.
 */
public final class SearchResultDocumentPropertyProvider extends AbstractSearchEngineObjectConfigProvider
{

    @Override
    public final GetProperty getConfig(Scope scope, SearchEngine<?, ?> engine)
    {
        // The engine is supplied by the base provider; only a missing current result yields null
        // here.
        SearchResult<?> result = engine.getCurrentSearchResult(scope);
        if (result == null)
            return null;
        return result.asGetProperty();
    }

}
