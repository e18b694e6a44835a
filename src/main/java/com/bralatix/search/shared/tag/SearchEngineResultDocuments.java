package com.bralatix.search.shared.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;
import com.bralatix.sdk.search.QueryResult;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchResult;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ChunkNavigation;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loops over the documents in the current {@link QueryResult} of the current
 * (or named) {@link SearchEngine}.
 * 
 */
public final class SearchEngineResultDocuments extends LoopTag {

	/** The current {@link SearchResult}. */
	private static final String VAR_SEARCH_RESULT = "current.SearchResult";

	/** Variable set to the query execution error. */
	private static final String VAR_ERROR = "error";

	/**
	 * @param scope
	 *            the current scope
	 * @param tag
	 *            the tag to use for configuration
	 * @return an iterator over the {@link SearchResult}s for the current query
	 *         result for the named search engine or the current search engine
	 * @throws IllegalStateException
	 *             if no suitable search engine and/or query result can be
	 *             identified
	 */
	public static final SearchResultIterator<?> getSearchResultsFromCurrentOrNamedSearchEngineQueryResult(Scope scope, Tag tag) throws IllegalStateException {
		// The "engine" configuration key can name a specific engine; otherwise the current engine
		// in the scope is used.
		SearchEngine engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, tag.getConfiguration(), "engine");
		if (engine == null) {
			throw new IllegalStateException("No search engine could be identified.");
		}
		QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);
		if (result == null) {
			throw new IllegalStateException("No query result could be identified.");
		}
		return result.getSearchResultIterator();
	}

	/**
	 * @param scope
	 *            the scope
	 * @return the current {@link SearchResult} or <code>null</code> if no
	 *         search result is available
	 */
	public static final SearchResult<?> getCurrentSearchResult(Scope scope) {
		return getCurrentSearchResult(scope, SearchResult.class);
	}

	/**
	 * @param scope
	 *            the scope
	 * @param type
	 *            the required type
	 * @return the current {@link SearchResult} or <code>null</code> if no
	 *         search result is available or has the wrong type
	 */
	public static final <T extends SearchResult<?>> T getCurrentSearchResult(Scope scope, Class<? extends T> type) {
		return scope.getVariable(VAR_SEARCH_RESULT, type);
	}

	/**
	 * @param scope
	 *            the scope
	 * @param result
	 *            the {@link SearchResult} to set
	 */
	public static final void setCurrentSearchResult(Scope scope, SearchResult<?> result) {
		scope.setVariable(VAR_SEARCH_RESULT, result);
		// The result is stored both as a variable and as the current Proxy, so tags that read
		// either one see the same document.
		scope.setCurrent(Proxy.class, Proxy.fromSearchResult(scope.getContext(), result));
	}

	/**
	 * @param config
	 *            the configuration
	 */
	public SearchEngineResultDocuments(Configuration config) {
		super(config);
	}

	/**
	 * Evaluates the iteration.
	 * 
	 * Note that maxattribute is not used with chunking at all, and prepass is
	 * only used with chunking.
	 */
	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// loopcounter counts results fetched from the iterator; it stays 0 when no results are
		// available so that evalNones can render the empty case.
		int loopcounter;
		// Children are evaluated in a child scope, so the per-result variables and current Proxy
		// set in the loop do not leak into the caller's scope.
		Scope s = scope.create(this);
		// A null iterator means no engine or query result was found; the reason has already been
		// stored in the error variable by getSearchResults.
		SearchResultIterator<?> iter = getSearchResults(scope);
		if (iter == null) {
			loopcounter = 0;
		} else {
			TractionView view = scope.getContext().getTractionView();
			// The journal request is copied so that marking it as having more results changes only
			// this copy; the copy is published as the main request only when chunking is on.
			JournalRequest jreq = scope.getCurrentJournalRequest().copy();

			long totalResults = iter.getResultCount();
			// Chunking is decided from the chunk support attribute, with NO as the default when
			// the attribute is absent.
			boolean useChunking = QueryBuilder.useChunking(scope, Entries.getChunkSupportMode(this, scope, EnableFeatureMode.NO));

			int max;
			long offset = iter.getOffset();
			if (useChunking) {
				int jreqMax = jreq.getMaxResults();
				if (jreqMax > 0) {
					max = jreqMax;
				} else {
					max = Integer.MAX_VALUE;
				}
				// The iterator offset is taken off the maximum so that max counts results still to
				// show. For example, a maximum of 20 with offset 10 leaves 10. With no maximum,
				// Integer.MAX_VALUE minus the offset stays positive for any offset that fits in an
				// int.
				max -= (int) offset;
				boolean prepass = NativeTypeConversion.stringToBoolean(getAttributeValue("prepass", scope), false);
				// Prepass keeps the chunked max but turns off the chunk navigation updates below.
				if (prepass) {
					useChunking = false;
				}
			} else {
				// Skip is applied only without chunking, because with chunking the iterator offset
				// already positions the results.
				applySkipAttribute(scope, iter);// apply the skip attribute for non chunking
				max = getMaxAttribute(scope);
			}
			// This is a long sum, so MAX_VALUE plus the offset cannot overflow. For example,
			// offset 10 with max 10 gives last result number 20.
			long requestedMaxResultNumber = offset + max;

			// Capped at the total, so with 15 results the range shown is 11 to 15.
			long maxResultNumber = Math.min(requestedMaxResultNumber, totalResults);
			if (Debug.extsearch.enabled()) {
				Debug.extsearch.println(toString(), ": ", Long.valueOf(totalResults), " documents found; ", "displaying maximum of ", Integer.valueOf(max), " results in range ", Long.valueOf(offset + 1), " - ", Long.valueOf(maxResultNumber), " ", useChunking ? "with" : "without", " chunking.");
			}

			// More results exist than will be shown. Recording this lets shouldContinueLoop treat
			// the last shown item as not final.
			if (totalResults > maxResultNumber) {
				/* Record that there are more results than will be rendered. */
				jreq.setHadMoreResults();

				if (useChunking) {
					view.setMainJournalRequest(jreq);
				}
			}
			s.putLongProperty("totalResultCount", totalResults);
			ChunkNavigation chunkNav = useChunking ? view.getChunkNavigation() : null;
			// The current result is set before shouldContinueLoop runs, so the item that trips the
			// limit is counted but never rendered.
			for (loopcounter = 0; iter.hasNext();) {
				setCurrentSearchResult(s, iter.next());
				// The second argument tells the loop whether more items follow, which can come
				// from either the iterator or the recorded overflow.
				if (!shouldContinueLoop(loopcounter++, iter.hasNext() || jreq.hadMoreResults(), s, max)) {
					break;
				}
				if (chunkNav != null) {
					chunkNav.countResult();
				}
				evalChildren(s, out);
			}
		}
		// This always runs, including when the iterator was null, so templates can render their
		// "none" output with a count of 0.
		evalNones(loopcounter, s, out);
	}

	/**
	 * @param scope
	 *            the scope
	 * @return an iterator over the {@link SearchResult}s for the current query
	 *         result for the current search engine
	 */
	private final SearchResultIterator<?> getSearchResults(Scope scope) {
		// Lookup failures are turned into the error variable plus null, so the tag renders its
		// none branch instead of throwing.
		try {
			return getSearchResultsFromCurrentOrNamedSearchEngineQueryResult(scope, this);
		} catch (IllegalStateException e) {
			scope.setVariable(VAR_ERROR, e.getMessage());
			return null;
		}
	}
}
