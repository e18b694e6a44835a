package com.bralatix.search.shared.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

import java.util.Collection;

/**
 * Foreach tag that iterates over the names of the fields present in the document
 * of the current search result of a specified search engine.
 */
public final class SearchResultDocumentFieldNames extends SimpleAbstractForeach<String>
{
    @Override
    public final Collection<String> getSource(Scope scope)
    {
        // Returns null rather than an empty collection when either the engine or its current
        // result is missing.
        final SearchEngine<?, ?> engine =
                SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
        if (engine == null)
            return null;
        final SearchResult<?> result = engine.getCurrentSearchResult(scope);
        return result == null ? null : result.getFieldNames();
    }
}
