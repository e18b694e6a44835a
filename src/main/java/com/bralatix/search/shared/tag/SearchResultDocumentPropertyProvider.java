package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

/**
 * Provides a GetProperty implementation from the current search result.
 */
public final class SearchResultDocumentPropertyProvider extends AbstractSearchEngineObjectConfigProvider {

    /**
     * Adapts the current search result to GetProperty; returns null when the engine has no current
     * result.
     */
    @Override
    public final GetProperty getConfig(Scope scope, SearchEngine engine) {
        SearchResult<?> result = engine.getCurrentSearchResult(scope);
        
        // result and/or document may be null
        return result != null ? result.asGetProperty() : null;
    }
    
}
