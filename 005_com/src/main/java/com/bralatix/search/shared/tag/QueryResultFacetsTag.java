package com.bralatix.search.shared.tag;

import com.google.common.collect.Iterators;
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
 * Iterates over the facets within the result of a search query. All facets of
 * the query are included by default. This tags accepts "include" and
 * "exclude" attributes for limiting the set of iterated facets, if necessary.
 * <p>
 * When a loop iteration is active, properties of the facet are exposed as
 * follows, where "searchengineName" is either
 * <code>searchengine.queryresult</code> or the name of the search engine:
 * <ul>
 * <li><code>[searchengineName].facet.fieldname</code>: The field name of the
 * facet.
 * <li><code>[searchengineName].facet.displayname</code>: The display name of
 * the facet.
 * <li><code>[searchengineName].facet.hits</code>: The hit count of the facet.
 * <li><code>[searchengineName].facet.max</code>: The maximum score of the
 * facet.
 * <li><code>[searchengineName].facet.min</code>: The minimum score of the
 * facet.
 * <li><code>[searchengineName].facet.mean</code>: The mean score of the facet.
 * </ul>
 */
public final class QueryResultFacetsTag extends IteratorLoopTag<FacetResult<?, ?>, QueryResultFacetsTag.SearchQueryFacetsProvider> {

	/**
	 * Chooses which facets of one query result to loop over, based on the include and exclude
	 * attributes.
	 */
	public static final class SearchQueryFacetsProvider implements Iterable<FacetResult<?, ?>> {

		private final SearchEngine<?, ?> engine;
		private final QueryResult<?, ?> result;

		private final String includeStr;
		private final String excludeStr;

		private SearchQueryFacetsProvider(
			SearchEngine<?, ?> engine,
			QueryResult<?, ?> result,
			String includeStr,
			String excludeStr)
		{
			this.engine = engine;
			this.result = result;
			this.includeStr = includeStr;
			this.excludeStr = excludeStr;
		}

		@Override
		public final Iterator<FacetResult<?, ?>> iterator() {
			return Iterators.transform(getIterator(), (FacetResult<?, ?> r) -> { return r; });
		}

		private final Iterator<? extends FacetResult<?, ?>> getIterator() {
			// A blank or "*" include together with a blank exclude takes the quicker path that
			// returns every facet.
			if (StringUtils.isBlank(includeStr) || "*".equals(includeStr)) {
				if (StringUtils.isBlank(excludeStr)) {
					// Get all facets
					return result.getAllFacetResults().iterator();
				}
			}

			// Gather lists of included and excluded facets
			Set<String> include = new LinkedHashSet<String>();
			// A LinkedHashSet keeps the include order, which may set the output order; the exclude
			// set only needs fast lookup.
			Set<String> exclude = new HashSet<String>();
			NativeTypeConversion.string2list(includeStr, include, true);
			NativeTypeConversion.string2list(excludeStr, exclude, true);

			// Get the specified facets
			return result.getFacetResults(include, exclude).iterator();
		}

		public final SearchEngine<?, ?> getEngine() {
			return engine;
		}

	}

	/**
	 * Each value is set under both "searchengine.queryresult" and the engine's name, as the class
	 * comment describes.
	 */
	private static final void setQueryResultFacetTagVariableName(Scope scope, SearchEngine<?, ?> engine, final String tagName,
		final String value)
	{
		// We set two versions of the variable: one for the default tag name and
		// one for the named tag
		scope.setVariable(queryResultFacetTagVariableName(SimplePropertyNameMapper.ns(
			"searchengine", "queryresult", '.'), tagName), value);
		scope.setVariable(queryResultFacetTagVariableName(engine.getName(), tagName), value);
	}

	/**
	 * Builds "<ns>.facet.<tagName>", for example "searchengine.queryresult.facet.hits".
	 */
	private static final String queryResultFacetTagVariableName(final String tagNs, final String tagName) {
		return SimplePropertyNameMapper.ns(SimplePropertyNameMapper.ns(
			tagNs, "facet", '.'), tagName, '.');
	}

	private static final void setCurrentFacetResult(Scope scope, SearchEngine<?, ?> engine, FacetResult<?, ?> fr) {
		// The facet becomes the current one, so nested tags such as QueryResultFacetBucketsTag can
		// find it.
		scope.setCurrent(FacetResult.class, fr);

		// Update the tag variables with the info from the facet
		setQueryResultFacetTagVariableName(scope, engine, "fieldname",
			fr.getFacet().getFieldName());

		setQueryResultFacetTagVariableName(scope, engine, "displayname",
			fr.getFacet().getDisplayName());

		setQueryResultFacetTagVariableName(scope, engine, "hits",
			NativeTypeConversion.longToString(fr.getHitCount()));

		setQueryResultFacetTagVariableName(scope, engine, "max",
			NativeTypeConversion.intToString(fr.getMaxScore()));

		setQueryResultFacetTagVariableName(scope, engine, "min",
			NativeTypeConversion.intToString(fr.getMinScore()));

		setQueryResultFacetTagVariableName(scope, engine, "mean",
			NativeTypeConversion.doubleToString(fr.getMeanScore()));
	}

	@Override
	protected final SearchQueryFacetsProvider getValues(Scope scope, Scope localScope) {
		// Get the current Query Result
		SearchEngine<?, ?> engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
		if (engine == null) {
			logMissingObjectWarning(scope, SearchEngine.class);
			return null;
		}

		// The query result comes from the engine for this scope and may be null when no query has
		// run.
		QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);
		if (result == null) {
			logMissingObjectWarning(scope, QueryResult.class);
			return null;
		}

		return new SearchQueryFacetsProvider(
			engine, result,
			getAttributeValue("include", scope, "*"),
			getAttributeValue("exclude", scope, ""));
	}

	@Override
	protected void modifyScope(Scope scope, SearchQueryFacetsProvider values, FacetResult<?, ?> facetResult, int loopCounter) {
		// Update the tag variables with the info from the facet
		setCurrentFacetResult(scope, values.getEngine(), facetResult);
	}

}
