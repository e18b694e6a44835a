/*
 * Loops over the facet results of the engine's current query result, optionally narrowed by the
 * include and exclude attributes. getValues resolves the engine from the "engine" attribute or the
 * scope, takes its current QueryResult, and reads include (default "*") and exclude (default "").
 * The provider decides on each iteration whether to return all facets or a filtered set. For each
 * facet, modifyScope makes the FacetResult current, so nested tags such as the bucket loop can
 * find it, and writes its field name, display name, hit count and score statistics. These are
 * written under both a generic prefix and the engine's name.
 */
package com.bralatix.search.shared.tag;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.FacetResult;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A tag that iterates over the Facets of the query result.
 * engine is the name of the search engine defining the query response;
 * include and exclude are optional lists of facet names.
 */

public final class QueryResultFacetsTag extends IteratorLoopTag<
	FacetResult<?, ?>,
	QueryResultFacetsTag.SearchQueryFacetsProvider
> {

	/**
	 * Holds the engine, the query result and the raw attribute strings; parsing is deferred until
	 * iteration.
	 */
	public static final class SearchQueryFacetsProvider
		implements Iterable<FacetResult<?,?>>
	{

		private final SearchEngine engine;
		private final QueryResult<?,?> result;
		private final String includeStr;
		private final String excludeStr;

		private SearchQueryFacetsProvider(
			final SearchEngine engine,
			final QueryResult<?,?> result,
			final String includeStr,
			final String excludeStr
		) {
			this.engine = engine;
			this.result = result;
			this.includeStr = includeStr;
			this.excludeStr = excludeStr;
		}

		@Override
		public final Iterator<FacetResult<?,?>> iterator() {
			return Iterators.transform(
				this.getIterator(),
				(final FacetResult<?,?> facet) -> facet
			);
		}

		private final Iterator<? extends FacetResult<?,?>> getIterator() {
			// A blank include or "*" combined with a blank exclude takes every facet result. Any
			// non-blank exclude, even with include "*", goes to the filtered path.
			if (
				(StringUtils.isBlank(this.includeStr) || "*".equals(this.includeStr))
				&& StringUtils.isBlank(this.excludeStr)
			) {
				/* everything included */
				return this.result.getAllFacetResults().iterator();
			} else {
				// string2list fills the include set in attribute order and the exclude set without
				// order; getFacetResults then applies both sets.
				final Set<String> include = new LinkedHashSet<>();
				final Set<String> exclude = new HashSet<>();
				
				NativeTypeConversion.string2list(this.includeStr, include, true);
				NativeTypeConversion.string2list(this.excludeStr, exclude, true);

				return this.result.getFacetResults(include, exclude).iterator();
			}
		}

		public final SearchEngine getEngine() {
			return this.engine;
		}
	}

	/**
	 * This sets the properties in the scope:
	 * @param scope the scope whose properties shall be set
	 * @param value the value to be set
	 */
	private static final void setQueryResultFacetTagVariableName(
		final Scope scope,
		final SearchEngine engine,
		final String tagName,
		final String value
	) {
		/*
		 * this is the generic variable definition.
		 */
		scope.setVariable(queryResultFacetTagVariableName(
			SimplePropertyNameMapper.ns(
				"searchengine",
				"queryresult",
				'.'
			),
			tagName
		), value);
		/*
		 * this is the specialized variable definition based on the current
		 * engine
		 */
		scope.setVariable(
			queryResultFacetTagVariableName(
				engine.getName(),
				tagName
			),
			value
		);
	}

	/**
	 * Nests ns calls so the prefix is followed by "facet" and the tag name, using '.' as the
	 * separator.
	 */
	private static final String queryResultFacetTagVariableName(
		final String tagNs,
		final String tagName
	) {
		return SimplePropertyNameMapper.ns(
			SimplePropertyNameMapper.ns(
				tagNs,
				"facet",
				'.'
			),
			tagName,
			'.'
		);
	}


	private static final void setCurrentFacetResult(
		final Scope scope,
		final SearchEngine engine,
		final FacetResult<?,?> fr
	) {
		// Setting the facet as current comes first, so tags nested in the loop body see the same
		// facet whose variables are written below.
		scope.setCurrent(FacetResult.class, fr);

		setQueryResultFacetTagVariableName(
			scope, engine, "fieldname", fr.getFacet().getFieldName()
		);

		setQueryResultFacetTagVariableName(
			scope, engine, "displayname", fr.getFacet().getDisplayName()
		);

		setQueryResultFacetTagVariableName(
			scope,
			engine,
			"hits",
			NativeTypeConversion.longToString(fr.getHitCount())
		);

		// The max and min scores are ints, while the mean is a double and is converted with
		// doubleToString.
		setQueryResultFacetTagVariableName(
			scope,
			engine,
			"max",
			NativeTypeConversion.intToString(fr.getMaxScore())
		);

		setQueryResultFacetTagVariableName(
			scope,
			engine,
			"min",
			NativeTypeConversion.intToString(fr.getMinScore())
		);

		setQueryResultFacetTagVariableName(
			scope,
			engine,
			"mean",
			NativeTypeConversion.doubleToString(fr.getMeanScore())
		);
	}

	public QueryResultFacetsTag(Configuration configuration) {
		super(configuration);
	}


	@Override
	protected final SearchQueryFacetsProvider getValues(Scope scope, Scope localScope) {
		final SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(
			scope,
			this.getConfiguration(),
			"engine"
		);

		if (engine == null) {
			this.logMissingObjectWarning(scope, SearchEngine.class);
			return null;
		}

		final QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);

		if (result == null) {
			this.logMissingObjectWarning(scope, QueryResult.class);
			return null;
		}

		// With no include or exclude attribute, the defaults "*" and "" select the all-facets path
		// in getIterator.
		return new SearchQueryFacetsProvider(
			engine,
            result,
			getAttributeValue("include", scope, "*"),
			getAttributeValue("exclude", scope, "")
        );
	}

	@Override
	protected void modifyScope(
		Scope scope,
		SearchQueryFacetsProvider values,
		FacetResult<?, ?> facetResult,
		int loopCounter
	) {
		setCurrentFacetResult(scope, values.getEngine(), facetResult);
	}
}
