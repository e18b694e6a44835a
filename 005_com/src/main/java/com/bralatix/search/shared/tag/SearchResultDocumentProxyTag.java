package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.ProxyTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

/**
 * Gets the proxy corresponding to the provider of the current search result document
 * (and source of the ids in the document), or null if the search engine, the search
 * result or the proxy can't be found.
 */
public final class SearchResultDocumentProxyTag extends ProxyTag
{
    @Override
    protected final Proxy getProxy(Scope scope)
    {
        // Null engine or result returns null quietly, without the error log used for lookup
        // failures.
        final SearchEngine<?,?> engine =
                SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
        if (engine == null)
            return null;
        final SearchResult<?> result = engine.getCurrentSearchResult(scope);
        if (result == null)
            return null;
        try
        {
            // Any exception is logged and turned into null, so a failed lookup renders like a
            // missing proxy.
            return Proxy.fromSearchResult(scope.getContext(), result);
        }
        catch (Exception e)
        {
            logUnexpectedProxyRetrievalError(e, result);
            return null;
        }
    }
}
