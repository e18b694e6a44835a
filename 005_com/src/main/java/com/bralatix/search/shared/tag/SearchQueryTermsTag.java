/*
 * A loop tag that walks the terms of the query behind a search engine's current result and exposes
 * each term to the template through scope variables. getValues resolves the engine, its current
 * query result and that result's query from the parent scope. If any of these is missing, it logs
 * a warning and returns null. Otherwise the provider wraps the query for iteration and keeps the
 * engine so modifyScope can write per-engine variable names for each term.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;

import java.util.Iterator;

/**
 * Tag that iterates over the terms of the query of the current query result
 * of a {@link SearchEngine}.
 */
public final class SearchQueryTermsTag extends IteratorLoopTag<String, SearchQueryTermsTag.SearchQueryTermProvider>
{
    /**
     * Fixed key that setCurrentTerm writes and getCurrentTerm reads, independent of which engine
     * is active.
     */
    private static final String VAR_TERM = "current.SearchQuery.Term";

    /**
     * The values that the tag can iterate over: the terms of the query.
     */
    public static final class SearchQueryTermProvider implements Iterable<String>
    {
        /**
         * Held only so modifyScope can build the engine-specific variable name for each term.
         */
        private final SearchEngine<?, ?> engine;
        private final SearchQuery<?, ?> query;
        public SearchQueryTermProvider(SearchEngine<?, ?> engine, SearchQuery<?, ?> query)
        {
            this.engine = engine;
            this.query = query;
        }
        @Override
        public final Iterator<String> iterator()
        {
            // Each call builds a new iterator from the query's term collection.
            return query.getQueryTerms().iterator();
        }
        public final SearchEngine<?, ?> getEngine()
        {
            return engine;
        }
    }

    /**
     * Writes the same value twice: once under the shared "searchengine" namespace and once under
     * the engine's own name.
     */
    private static final void setQueryTagVariable(Scope scope, SearchEngine<?,?> engine, String tagName, String value)
    {
        scope.setVariable(queryTagVariableName("searchengine", tagName), value);
        scope.setVariable(queryTagVariableName(engine.getName(), tagName), value);
    }

    public static final String queryTagVariableName(String tagNs, String tagName)
    {
        return SimplePropertyNameMapper.ns(SimplePropertyNameMapper.ns(tagNs, "query", '.'), tagName, '.');
    }

    public static final String getCurrentTerm(Scope scope)
    {
        return scope.getVariable(VAR_TERM, String.class);
    }

    /**
     * Sets three variables per term: the fixed key plus the two namespaced copies from
     * setQueryTagVariable.
     */
    public static final void setCurrentTerm(Scope scope, SearchEngine<?,?> engine, String termName)
    {
        scope.setVariable(VAR_TERM, termName);
        setQueryTagVariable(scope, engine, "term", termName);
    }

    @Override
    protected final SearchQueryTermProvider getValues(Scope parent, Scope child)
    {
        final SearchEngine<?, ?> engine = SearchEngineTag.getNamedOrCurrentSearchEngine(parent, getConfiguration(), "engine");
        if (engine == null)
        {
            logMissingObjectWarning(parent, SearchEngine.class);
            return null;
        }
        final QueryResult<?,?> queryResult = engine.getCurrentQueryResult(parent);
        if (queryResult == null)
        {
            logMissingObjectWarning(parent, QueryResult.class);
            return null;
        }
        final SearchQuery<?, ?> query = queryResult.getQuery();
        if (query == null)
        {
            logMissingObjectWarning(parent, SearchQuery.class);
            return null;
        }
        return new SearchQueryTermProvider(engine, query);
    }

    @Override
    protected final void modifyScope(Scope scope, SearchQueryTermProvider fieldValueProvider, String term,
            int currentIndex)
    {
        // Runs for each iterated term, replacing the previous term's variables in the loop scope.
        setCurrentTerm(scope, fieldValueProvider.getEngine(), term);
    }
}
