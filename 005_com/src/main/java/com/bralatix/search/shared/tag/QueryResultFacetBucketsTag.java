/*
 * Loops over the buckets of the facet result currently set in scope, exposing each bucket's values
 * as scope variables for the loop body. getValues resolves the named or current search engine and
 * the current FacetResult, then captures the lowercased unified search query text. For each
 * bucket, modifyScope writes its name, display name, hit count, filter, filtered-search URL and,
 * when query text exists, a score. Each value is stored twice: under
 * searchengine.queryresult.facet.bucket and under the engine's name followed by facet.bucket.
 */
package com.bralatix.search.shared.tag;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;
import com.bralatix.sdk.search.FacetBucket;
import com.bralatix.sdk.search.FacetResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.unified.CommonScoring;
import com.bralatix.sdk.search.unified.SearchResultScorer;

import java.util.Iterator;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public final class QueryResultFacetBucketsTag extends IteratorLoopTag<FacetBucket, QueryResultFacetBucketsTag.FacetResultBucketProvider> {

	public static final class FacetResultBucketProvider implements Iterable<FacetBucket> {
		private final SearchEngine<?, ?> engine;
		private final FacetResult<?, ?> facetResult;
		private final String queryText;

		public FacetResultBucketProvider(SearchEngine<?, ?> engine, FacetResult<?, ?> facetResult, String queryText) {
			this.engine = engine;
			this.facetResult = facetResult;
			this.queryText = queryText;
		}

		@Override
		@Nonnull
		public final Iterator<FacetBucket> iterator() {
			// The identity lambda only adapts the result's bucket iterator to
			// Iterator<FacetBucket>; Guava's transform is lazy, so buckets are read as the loop
			// advances.
			return Iterators.transform(facetResult.getBuckets(), (FacetBucket b) -> { return b; });
		}

		public final SearchEngine<?, ?> getEngine() {
			return engine;
		}

		public final FacetResult<?, ?> getResult() {
			return facetResult;
		}

		public final String getQueryText() {
			return queryText;
		}
	}

	private static final void setQueryResultFacetBucketTagVariableName(Scope scope, SearchEngine<?, ?> engine, final String tagName,
		final String value)
	{
		// We set two versions of the variable: one for the default tag name and
		// one for the named tag
		scope.setVariable(queryResultFacetBucketTagVariableName(SimplePropertyNameMapper.ns(
			"searchengine", "queryresult", '.'), tagName), value);
		// Keyed by engine name, so nested loops over different engines keep separate variables
		// while the shared searchengine.queryresult key holds the latest.
		scope.setVariable(queryResultFacetBucketTagVariableName(engine.getName(), tagName), value);
	}

	/**
	 * For example, tagNs "searchengine.queryresult" and tagName "count" give
	 * searchengine.queryresult.facet.bucket.count.
	 */
	private static final String queryResultFacetBucketTagVariableName(final String tagNs, final String tagName) {
		return SimplePropertyNameMapper.ns(SimplePropertyNameMapper.ns(SimplePropertyNameMapper
			.ns(tagNs, "facet", '.'), "bucket", '.'), tagName, '.');
	}

	public static final int getScore(FacetBucket bucket, SearchResultScorer<? super String> scorer) {
		String name = bucket.getName();
		// The bucket name is passed as both arguments to the scorer on the standard scale, and the
		// match score is then boosted with a factor of 1.
		return CommonScoring.getBoostedScore(scorer.getMatchScore(name, name, CommonScoring.STANDARD_SCORING_SCALE), 1);
	}

	private static final SearchResultScorer<String> getOrCreateSearchResultScorer(Scope scope, String queryText) {
		// Reuses the scope's current SearchResultScorer if one exists, so the filtering scorer is
		// built from the query text once rather than per bucket.
		return scope.getOrCreateCurrent(SearchResultScorer.class, () -> CommonScoring.getSimpleFilteringScorer(queryText));
	}

	private static final void setCurrentFacetBucket(Scope scope, FacetResultBucketProvider values, FacetBucket bucket) {
		SearchEngine<?, ?> engine = values.getEngine();

		// A null bucket name becomes an empty string, so the name variable is always set; display
		// name and filter are passed through unchanged.
		String name = StringUtils.defaultString(bucket.getName());
		setQueryResultFacetBucketTagVariableName(scope, engine, "name", name);

		setQueryResultFacetBucketTagVariableName(scope, engine, "displayname", bucket.getDisplayName());

		setQueryResultFacetBucketTagVariableName(scope, engine, "count",
			NativeTypeConversion.longToString(bucket.getHitCount()));

		String queryText = values.getQueryText();
		// queryText is null when no unified search query was loaded, and in that case no score
		// variable is written for this bucket.
		if (queryText != null) {
			setQueryResultFacetBucketTagVariableName(scope, engine, "score",
				NativeTypeConversion.intToString(getScore(bucket, getOrCreateSearchResultScorer(scope, queryText))));
		}

		setQueryResultFacetBucketTagVariableName(scope, engine, "filter", bucket.getRawFilter());

		setQueryResultFacetBucketTagVariableName(scope, engine, "url",
			bucket.getUrlForFilteredSearch(scope.getCurrentUrlGenerator()).toString());
	}

	//
	// IteratorLoopTag interface
	//

	@Override
	protected FacetResultBucketProvider getValues(Scope scope, Scope localScope) {
		// Get the search engine and the current facet result
		SearchEngine<?, ?> engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, getConfiguration(), "engine");
		// Without an engine or a current facet result, a warning is logged and no provider is
		// returned.
		if (engine == null) {
			logMissingObjectWarning(scope, SearchEngine.class);
			return null;
		}

		FacetResult<?, ?> facetResult = scope.getCurrent(FacetResult.class);
		if (facetResult == null) {
			logMissingObjectWarning(scope, FacetResult.class);
			return null;
		}

		// StringUtils.lowerCase returns null for a null property, which later turns off scoring.
		return new FacetResultBucketProvider(engine, facetResult,
			StringUtils.lowerCase(SimpleProperties.loadString(scope, "unified.search.query")));
	}

	@Override
	protected final void modifyScope(Scope scope, FacetResultBucketProvider values, FacetBucket bucket, int loopCounter) {
		setCurrentFacetBucket(scope, values, bucket);
	}

}
