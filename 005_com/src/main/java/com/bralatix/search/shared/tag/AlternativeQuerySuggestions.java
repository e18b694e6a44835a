/*
 * Loops over the alternative query suggestions of the current query result of the named or current
 * search engine. getValues finds the engine and its current QueryResult, logging a missing-object
 * warning and returning null if either is absent. It wraps both in a provider that iterates the
 * result's suggestions. For each suggestion, modifyScope stores the text in
 * alternativesuggestion.query and also in the variable named by the engine's
 * suggestion_query_variable setting, when one is configured.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public final class AlternativeQuerySuggestions extends
    IteratorLoopTag<String, AlternativeQuerySuggestions.AlternativeQuerySuggestionsProvider> {

    private static final String VAR_CURRENT_SUGGESTION_QUERY = "alternativesuggestion.query";

    private static final String PROP_NAME_CURRENT_SUGGESTION_QUERY_VARIABLE = "suggestion_query_variable";

    /**
     * Keeps the engine alongside the result so the per-iteration hook can read the engine
     * configuration; each iterator call asks the result for its suggestions again.
     */
    public static final class AlternativeQuerySuggestionsProvider implements Iterable<String> {

        private final SearchEngine<?, ?> engine;
        private final QueryResult<?, ?> result;

        private AlternativeQuerySuggestionsProvider(final SearchEngine<?, ?> engine, final QueryResult<?, ?> result) {
            this.engine = engine;
            this.result = result;
        }

        @Override
        public final Iterator<String> iterator() {
            return result.getAlternativeQuerySuggestions().iterator();
        }

        public final SearchEngine<?, ?> getEngine() {
            return engine;
        }

    }

    private static final void setCurrentQuery(
        final Scope scope, final SearchEngine<?, ?> engine,
        final String queryText) {
        scope.setVariable(VAR_CURRENT_SUGGESTION_QUERY, queryText);
        // Change the query also for the variable named in the engine configuration
        final String engineTagVar = SimpleProperties.loadString(
            engine.getConfiguration(),
            PROP_NAME_CURRENT_SUGGESTION_QUERY_VARIABLE);

        // When the configured name is blank, null included, only the fixed variable is set; a
        // value of "q", for example, also writes the suggestion into the scope variable q.
        if (!StringUtils.isBlank(engineTagVar)) {
            scope.setVariable(engineTagVar, queryText);
        }
    }

    @Override
    protected AlternativeQuerySuggestionsProvider getValues(final Scope scope, final Scope localScope) {

        final SearchEngine<?, ?> engine = SearchEngineTag.getNamedOrCurrentSearchEngine(
            scope,
            getConfiguration(),
            AbstractDocumentTag.PROP_NAME_ENGINE_NAME);

        if (engine == null) {
            logMissingObjectWarning(scope, SearchEngine.class);
            return null;
        }

        final QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);

        if (result == null) {
            logMissingObjectWarning(scope, QueryResult.class);
            return null;
        }

        return new AlternativeQuerySuggestionsProvider(engine, result);
    }

    @Override
    protected void modifyScope(
        final Scope scope,
        final AlternativeQuerySuggestionsProvider values,
        final String queryText,
        final int loopCounter) {
        setCurrentQuery(scope, values.getEngine(), queryText);
    }

}
