package com.bralatix.search.shared.tag;

import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.iter.SearchResultIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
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
 * Loop through the search results of the current or named search engine's
 * query result. Each result is set in the scope as
 * <tt>current.SearchResult</tt> and as the current {@link Proxy}.
 *
 * <p>When chunking is supported, a <code>prepass</code> attribute of
 * {@code "true"} turns chunking off for this loop. By default,
 * {@code prepass} assumes the value {@code "false"}.</p>
 *
 * <p>The total result count is available as <tt>totalResultCount</tt>.</p>
 */
public final class SearchEngineResultDocuments
extends LoopTag {

    /**
     * Set to the error message if no search engine or query result
     * could be identified.
     *
     * @see #getSearchResultsFromCurrentOrNamedSearchEngineQueryResult
     **/
    private static final String VAR_ERROR = "error";

    /**
     * Throws IllegalStateException, not null, so callers can report which lookup failed; the tag's
     * "engine" attribute names the engine, otherwise the current one is used.
     */
    public static final SearchResultIterator<?> getSearchResultsFromCurrentOrNamedSearchEngineQueryResult(Scope scope, Tag tag)
    throws IllegalStateException {
        SearchEngine<?, ?> engine = SearchEngineTag.getNamedOrCurrentSearchEngine(scope, tag.getConfiguration(), "engine");
        if (engine == null) {
            throw new IllegalStateException("No search engine could be identified.");
        } else {
            QueryResult<?, ?> result = engine.getCurrentQueryResult(scope);
            if (result == null) {
                throw new IllegalStateException("No query result could be identified.");
            } else {
                return result.getSearchResultIterator();
            }
        }
    }

    /**
     * Holds the search result of the current loop iteration, set by setCurrentSearchResult.
     */
    private static final String VAR_SEARCH_RESULT = "current.SearchResult";

    /**
     * Retrieves the current search result (or null) from the scope.
     */
    public static final SearchResult<?> getCurrentSearchResult(Scope scope) {
        return getCurrentSearchResult(scope, SearchResult.class);
    }

    /**
     * @param scope The scope to look in
     * @param type The type to cast the return value to
     * @return The current SearchResult variable in the provided scope or null, if no search result is set or no search result is of the requested type
     */
    public static final <T extends SearchResult<?>> T getCurrentSearchResult(Scope scope, Class<? extends T> type) {
        return scope.getVariable(VAR_SEARCH_RESULT, type);
    }

    /**
     * Sets the given {@code result} as the current search result variable.
     * This method also proxifies the {@code result} into the scope's current
     * {@link Proxy}.
     *
     * @param scope The scope in which to set the current search result.
     * @param result The search result to set as current.
     */
    public static final void setCurrentSearchResult(Scope scope, SearchResult<?> result) {
        // Both the variable and the current Proxy are replaced together, so tags inside the loop
        // see the same record either way.
        scope.setVariable(VAR_SEARCH_RESULT, result);
        scope.setCurrent(Proxy.class, Proxy.fromSearchResult(scope.getContext(), result));
    }

    /**
     * Evaluate this tag, looping through all children
     */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    throws IOException {
        // Counts iterations, including the one that stops the loop, so evalNones can tell whether
        // anything was produced; it stays 0 when no results could be found.
        int loopcounter = 0;

        // This is the scope in which query result documents
        // will be evaluated.
        Scope s = scope.create(this);

        // Get the search results to loop over.
        SearchResultIterator<?> iter = getSearchResults(scope);
        // A null iterator means no engine or query result was found; the error is already in the
        // scope and only the none branch runs.
        if (iter != null) {

            // The current TractionView from the context.
            TractionView view = scope.getContext().getTractionView();

            // Copy of the current journal request. These may be modified
            // by this tag if it determines that there will be another
            // result page.
            JournalRequest jreq = scope.getCurrentJournalRequest().copy();

            // For prepass handling.
            long totalResults = iter.getResultCount();
            // With chunking the page size comes from the journal request; without it, the tag's
            // own skip and max attributes apply instead.
            boolean supportsChunking = Entries.supportschunking(this, scope);
            // Maximum number of results to show from the iterator's offset.
            int max;
            long offset = iter.getOffset();

            // Offset into page for following branches.
            if (supportsChunking) { // Handle if chunking ...

                // Get the maximum results off the current journal request (if any).
                int jreqMax = jreq.getMaxResults();
                if (jreqMax > 0) {
                    // No positive max on the journal request means no limit, so Integer.MAX_VALUE
                    // is used.
                    max = jreqMax;
                } else {
                    // Default to maximum results (int only).
                    max = Integer.MAX_VALUE;
                }

                // Adjust for page offset.
                max -= offset;

                // Handle the prepass attribute.
                boolean prepass = NativeTypeConversion.stringToBoolean(getAttributeValue("prepass", scope), false);
                if (prepass) {
                    // Prepass disables chunking for this loop only, after max was already taken
                    // from the journal request, so the page size still applies.
                    supportsChunking = false;
                }

            } else { // Handle if no chunking ...

                // Handle the skip attribute from the base class.
                applySkipAttribute(scope, iter);

                // Handle the max attribute from the base class.
                max = getMaxAttribute(scope);

            }

            // The last displayable result number, capped at the
            // total result count.
            long requestedMaxResultNumber = offset + max;
            // Example: offset 20, max 20 and 55 total results give 40; with 30 total it is capped
            // at 30.
            long maxResultNumber = Math.min(requestedMaxResultNumber, totalResults);

            // The check skips building the varargs message when debug logging is off.
            if (Debug.extsearch.enabled()) {
                Debug.extsearch.println(toString(), ": ", totalResults, " documents found; ", "displaying maximum of ", max, " results in range ", offset + 1, " - ", maxResultNumber, " ", supportsChunking ? "with" : "without", " chunking.");
            }

            // If there are more results than will be displayed, mark
            // the JR as having more results; when chunking, make it the
            // view's main journal request.
            if (totalResults > maxResultNumber) {
                // Marks only the local copy of the journal request; it becomes visible to the view
                // only when set as the main request under chunking.
                jreq.setHadMoreResults(true);
                if (supportsChunking) {
                    view.setMainJournalRequest(jreq);
                }
            }

            // Make the total result count available in the scope
            s.putLongProperty("totalResultCount", totalResults);

            // Needed if supports chunking
            ChunkNavigation chunkNav = supportsChunking ? view.getChunkNavigation() : null;

            // Run our loop.
            //
            // we loop over the iterator so that we
            // can report the correct 'current' result
            while (iter.hasNext()) {

                // Change the "current.SearchResult" variable so
                // it's the current record for this loop iteration.
                setCurrentSearchResult(s, iter.next());

                // The has-more flag also counts results beyond this page, so the base class sees a
                // following page even on the last row shown here. Checked after the result is set
                // but before children run, so the stopping row is never rendered or counted.
                if (!shouldContinueLoop(loopcounter++, iter.hasNext() || jreq.hadMoreResults(), s, max)) {
                    break;
                }

                // Only counted when chunking is active, so chunk navigation reflects the rows
                // actually rendered.
                if (chunkNav != null) {
                    chunkNav.countResult();
                }

                evalChildren(s, out);
            }
        }

        // Runs with the loop counter so the none branch renders only when no iteration happened.
        evalNones(loopcounter, s, out);
    }

    private final SearchResultIterator<?> getSearchResults(Scope scope) {
        try {
            return getSearchResultsFromCurrentOrNamedSearchEngineQueryResult(scope, this);
        } catch (IllegalStateException e) {
            // Stores the failure message for templates instead of letting the exception end
            // rendering.
            scope.setVariable(VAR_ERROR, e.getMessage());
            return null;
        }
    }

}
