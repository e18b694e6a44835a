/*
 * Loops over the buckets of the FacetResult that is current in the scope, such as the one
 * QueryResultFacetsTag sets for each facet. getValues resolves the engine from the "engine"
 * attribute or the scope, takes the facet result, and reads the lowercased query text from the
 * "unified.search.query" property. For each bucket, modifyScope writes name, displayname, count,
 * filter and url variables, plus score when query text exists. Every variable is written twice:
 * under a generic searchengine/queryresult prefix and under the engine's name.
 */
package com.bralatix.search.shared.tag;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Configuration;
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

public final class QueryResultFacetBucketsTag extends IteratorLoopTag<
	FacetBucket,
	QueryResultFacetBucketsTag.FacetResultBucketProvider
> {

	/**
	 * Each call to iterator() asks the facet result for a fresh bucket iterator; the identity
	 * transform only re-types it to Iterator<FacetBucket>.
	 */
	public static final class FacetResultBucketProvider
		implements Iterable<FacetBucket>
	{
		private final SearchEngine engine;
		private final FacetResult<?,?> facetResult;
		private final String queryText;

		public FacetResultBucketProvider(
			final SearchEngine engine,
			final FacetResult<?,?> facetResult,
			final String queryText
		) {
			this.engine = engine;
			this.facetResult = facetResult;
			this.queryText = queryText;
		}

		@Override
		@Nonnull
		public final Iterator<FacetBucket> iterator() {
			return Iterators.transform(
				this.facetResult.getBuckets(),
				(FacetBucket bucket) -> bucket
			);
		}

		public final SearchEngine getEngine() {
			return this.engine;
		}

		public final FacetResult<?,?> getResult() {
			return this.facetResult;
		}
		public final String getQueryText() {
			return this.queryText;
		}
	}

	/**
	 * Writing both names lets templates read a bucket either generically or per engine. Each
	 * iteration overwrites the values from the previous bucket.
	 */
	private static final void setQueryResultFacetBucketTagVariableName(
		final Scope scope,
		final SearchEngine engine,
		final String tagName,
		final String value
	) {
		/*
		 * this is the generic variable definition.
		 */
		scope.setVariable(queryResultFacetBucketTagVariableName(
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
			queryResultFacetBucketTagVariableName(
				engine.getName(),
				tagName
			),
			value
		);
	}

	/**
	 * Nests ns calls so the prefix is followed by "facet", "bucket" and the tag name, using '.' as
	 * the separator.
	 */
	private static final String queryResultFacetBucketTagVariableName(
		final String tagNs,
		final String tagName
	) {
		return SimplePropertyNameMapper.ns(
			SimplePropertyNameMapper.ns(
				SimplePropertyNameMapper.ns(
					tagNs,
					"facet",
					'.'
				),
				"bucket",
				'.'
			),
			tagName,
			'.'
		);
	}

	/**
	 * Scores the bucket name against itself on the standard scale with the given scorer, then
	 * applies a boost of 1 through CommonScoring.
	 */
	public static final int getScore(
		final FacetBucket bucket,
		final SearchResultScorer<? super String> scorer
	) {
		final String name = bucket.getName();

		return CommonScoring.getBoostedScore(
			scorer.getMatchScore(
				name,
				name,
				CommonScoring.STANDARD_SCORING_SCALE
			),
			1
		);
	}

	/**
	 * Takes the SearchResultScorer from the scope if one is current; otherwise a simple filtering
	 * scorer for queryText is created, so buckets in the same scope can share one scorer.
	 */
	private static final SearchResultScorer<String> getOrCreateSearchResultScorer(
		final Scope scope,
		final String queryText
	) {
		return scope
			.getOrCreateCurrent(
				SearchResultScorer.class,
				() -> CommonScoring.getSimpleFilteringScorer(queryText)
			);
	}


	private static final void setCurrentFacetBucket(
		final Scope scope,
		final FacetResultBucketProvider values,
		final FacetBucket bucket
	) {
		final SearchEngine engine = values.getEngine();
		// defaultString turns a null bucket name into "", so the name variable and scoring never
		// see null.
		final String name = StringUtils.defaultString(bucket.getName());

		setQueryResultFacetBucketTagVariableName(
			scope,
			engine,
			"name",
			name
		);

		setQueryResultFacetBucketTagVariableName(
			scope,
			engine,
			"displayname",
			bucket.getDisplayName()
		);

		setQueryResultFacetBucketTagVariableName(
			scope,
			engine,
			"count",
			NativeTypeConversion.longToString(bucket.getHitCount())
		);

		final String queryText = values.getQueryText();
		
		// A missing query property stays null after lowerCase, so no score variable is written for
		// this bucket.
		if (queryText != null) {
			setQueryResultFacetBucketTagVariableName(
				scope,
				engine,
				"score",
				NativeTypeConversion.intToString(
					getScore(
						bucket,
						getOrCreateSearchResultScorer(scope, queryText)
					)
				)
			);
		}

		setQueryResultFacetBucketTagVariableName(
			scope,
			engine,
			"filter",
			bucket.getRawFilter()
		);


		// The link is built with the scope's current URL generator, so it points at a search
		// filtered by this bucket.
		setQueryResultFacetBucketTagVariableName(
			scope,
			engine,
			"url",
			bucket.getUrlForFilteredSearch(
				scope.getCurrentUrlGenerator()
			).toString()
		);
	}

	public QueryResultFacetBucketsTag(Configuration configuration) {
		super(configuration);
	}


	@Override
	protected FacetResultBucketProvider getValues(Scope scope, Scope localScope) {
		final SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(
			scope,
			this.getConfiguration(),
			"engine"
		);

		// A missing engine or facet result logs a warning and returns null instead of a provider.
		if (engine == null) {
			this.logMissingObjectWarning(scope, SearchEngine.class);
			return null;
		}

		final FacetResult<?, ?> facetResult = scope.getCurrent(FacetResult.class);

		if (facetResult == null) {
			this.logMissingObjectWarning(scope, FacetResult.class);
			return null;
		}

		// StringUtils.lowerCase keeps a null property as null, and setCurrentFacetBucket relies on
		// that to skip scoring.
		return new FacetResultBucketProvider(
			engine,
            facetResult,
			StringUtils.lowerCase(
				SimpleProperties.loadString(
					scope,"unified.search.query"
				)
			)
        );
	}

	@Override
	protected final void modifyScope(
		final Scope scope,
		final FacetResultBucketProvider values,
		final FacetBucket bucket,
		 int loopCounter
	) {
		setCurrentFacetBucket(scope, values, bucket);
	}
}
