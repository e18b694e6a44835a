/*
 * Loop tag over the alternative query suggestions of the current query result for the named or
 * current search engine. getValues wraps the engine and result in a provider whose iterator reads
 * the result's suggestion list; for each suggestion, modifyScope publishes the text under
 * alternativesuggestion.query and, when the engine's configuration names a variable in
 * suggestion_query_variable, under that variable too. With no engine or no query result it logs a
 * warning and yields no values.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>Loop over alternative suggested search queries paired with a particular {@link SearchEngine}.  Provides the configuration of a {@link SearchEngineTag} to carry out
 *    these suggested searches.</p>
 */
public final class AlternativeQuerySuggestions
		extends IteratorLoopTag<String, AlternativeQuerySuggestions.AlternativeQuerySuggestionsProvider>
{
	/**
	 * Carries the engine along with the result so each loop step can read that engine's
	 * configuration.
	 */
	public static final class AlternativeQuerySuggestionsProvider
			implements Iterable<String>
	{
		private final SearchEngine engine;
		private final QueryResult<?,?> result;

		private AlternativeQuerySuggestionsProvider(SearchEngine engine, QueryResult<?,?> result)
		{
			this.engine = engine;
			this.result = result;
		}

		@Override
		public final Iterator<String> iterator()
		{
			// Suggestions are read from the result each time an iterator is requested.
			return result.getAlternativeQuerySuggestions().iterator();
		}

		public final SearchEngine getEngine()
		{
			return engine;
		}
	}

	private static final String VAR_CURRENT_SUGGESTION_QUERY = "alternativesuggestion.query";
	private static final String PROP_NAME_CURRENT_SUGGESTION_QUERY_VARIABLE = "suggestion_query_variable";

	private static final void setCurrentQuery(Scope scope, SearchEngine engine, String queryText)
	{
		scope.setVariable(VAR_CURRENT_SUGGESTION_QUERY, queryText);
		String engineTagVar = SimpleProperties.loadString(engine.getConfiguration(), PROP_NAME_CURRENT_SUGGESTION_QUERY_VARIABLE);
		// For example, with suggestion_query_variable set to q, each suggestion is also written to
		// q; a blank or absent setting writes only the fixed variable.
		if (!StringUtils.isBlank(engineTagVar))
		{
			scope.setVariable(engineTagVar, queryText);
		}
	}

	//****************
	//*  CONSTRUCTOR
	//****************

	public AlternativeQuerySuggestions(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	protected AlternativeQuerySuggestionsProvider getValues(Scope scope, Scope ignoredLoopScope)
	{
		SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, this.getConfiguration(), "engine");
		if (engine == null)
		{
			logMissingObjectWarning(scope, SearchEngine.class);
			return null;
		}
		QueryResult<?,?> result = engine.getCurrentQueryResult(scope);
		if (result == null)
		{
			logMissingObjectWarning(scope, QueryResult.class);
			return null;
		}
		return new AlternativeQuerySuggestionsProvider(engine, result);
	}

	@Override
	protected void modifyScope(Scope scope, AlternativeQuerySuggestionsProvider values, String queryText, int ignoredLoopCounter)
	{
		setCurrentQuery(scope, values.getEngine(), queryText);
	}
}
