/*
 * Loop tag that iterates the field names of the current search result: the engine comes from the
 * optional engine attribute or the current one, and that engine's current search result supplies
 * the names.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.SimpleAbstractForeach;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;

import java.util.Collection;

public final class SearchResultDocumentFieldNames extends SimpleAbstractForeach<String> {

    public SearchResultDocumentFieldNames(Configuration config) {
        super(config);
    }
    
    @Override
    public final Collection<String> getSource(Scope scope) {
        SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
        if(engine == null) {
            return null;
        }
        
        // A missing engine or a missing result both make the source null.
        SearchResult<?> result = engine.getCurrentSearchResult(scope);
        
        // result and/or document may be null
        return (result != null) ? result.getFieldNames() : null;
    }
    
    
}
