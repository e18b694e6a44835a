package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.ProxyTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

/**
 * Retrieves proxy associated with a document associated with the current search result.
 * Appropriate attributes and content may be retrieved for the current document via the Proxy object.
 */
public final class SearchResultDocumentProxyTag extends ProxyTag {

    /**
     * @param config The Traction configuration.
     */
    public SearchResultDocumentProxyTag(Configuration config) {
        super(config);
    }

    /**
     * Every failure path returns null, including any exception thrown while building the proxy,
     * which is logged with the result.
     */
    @Override
    protected final Proxy getProxy(Scope scope) {
        SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
        if(engine == null) {
            return null;
        }
        
        // Unlike the other tags here, a missing result is not logged as a warning.
        SearchResult<?> result = engine.getCurrentSearchResult(scope);

        // result and/or document may be null
        if(result == null) {
            return null;
        }
        
        try {
            return Proxy.fromSearchResult(scope.getContext(), result);
        }
        catch(Exception dnfe) {
            logUnexpectedProxyRetrievalError(dnfe, result);
            return null;
        }
    }

}
