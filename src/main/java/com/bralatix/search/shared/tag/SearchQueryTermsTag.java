package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;

import java.util.Iterator;

/**
 * Loops over the terms of the current query result's query, exposing each term as
 * current.SearchQuery.Term and as the engine-specific and generic query.term variables.
 */
public final class SearchQueryTermsTag extends IteratorLoopTag<String, SearchQueryTermsTag.SearchQueryTermProvider> {

    /** The current term is stored in the variable {@code current.SearchQuery.Term} */
    private static final String VAR_TERM = "current.SearchQuery.Term";

    public static final class SearchQueryTermProvider implements Iterable<String> {

        private final SearchEngine engine;
        private final SearchQuery<?,?> query;

        public SearchQueryTermProvider(SearchEngine engine, SearchQuery<?,?> query) {
            this.engine = engine;
            this.query = query;
        }

        @Override
        public final Iterator<String> iterator() {
            // The query is never null here: getValues builds no provider for a result with no
            // query.
            return query.getQueryTerms().iterator();
        }

        public final SearchEngine getEngine() {
            return engine;
        }

    }

    /**
     * Writes the same value under two names, e.g. 'searchengine.query.term' and
     * '<engine>.query.term', so templates can read it without knowing which engine ran.
     */
    private static final void setQueryTagVariable(Scope scope, SearchEngine engine, String tagName, String value) {

        // for Tag Variables, we store the property value for both the named engine and
        // the generic 'searchengine' engine (so that we can use the default search engine)
        scope.setVariable(queryTagVariableName("searchengine", tagName), value);
        scope.setVariable(queryTagVariableName(engine.getName(), tagName), value);
    }

    /**
     * Creates a variable name for a query tag variable property (i.e. '&lt;tagNs&gt;.query.&lt;tagName&gt;') such as 'searchengine.query.term'.
     */
    public static final String queryTagVariableName(String tagNs, String tagName) {
        // Nests two namespace calls: ('searchengine', 'term') becomes 'searchengine.query.term'.
        return SimplePropertyNameMapper.ns(SimplePropertyNameMapper.ns(tagNs, "query", '.'), tagName, '.');
    }

    public static final String getCurrentTerm(Scope scope) {
        return scope.getVariable(VAR_TERM, String.class);
    }

    public static final void setCurrentTerm(Scope scope, SearchEngine engine, String term) {
        scope.setVariable(VAR_TERM, term);
        setQueryTagVariable(scope, engine, "term", term);
    }

    /**
     * @param config The Traction configuration.
     */
    public SearchQueryTermsTag(Configuration config) {
        super(config);
    }

    @Override
    protected final SearchQueryTermProvider getValues(Scope scope, Scope localScope) {
    	// The engine comes from the "engine" attribute when set, otherwise from the current engine
    	// in scope.
    	SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
        if(engine == null) {
            logMissingObjectWarning(scope, SearchEngine.class);
        	return null;
        }
        
        QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);
        
        // result and/or query may be null
        if(result == null) {
            logMissingObjectWarning(scope, QueryResult.class);
            return null;
        }

        // The provider is built from this local.
        SearchQuery<?, ?> query = result.getQuery();
        
        // query may be null
        if(query == null) {
            logMissingObjectWarning(scope, SearchQuery.class);
            return null;
        }
        return new SearchQueryTermProvider(engine, query);
    }

    @Override
    protected final void modifyScope(Scope scope, SearchQueryTermProvider values, String term, int loopCounter) {
    	// Runs once per term, overwriting all three variables so they always hold the term of the
    	// current iteration.
    	setCurrentTerm(scope, values.getEngine(), term);
    }

}
