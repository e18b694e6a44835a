package core.traction.sdk.search.unified;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.iter.CollectionUnifiedSearchResultIterator;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.UnifiedSearchEngine;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.iter.CapUnifiedSearchResultIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SequencedCollection;
import java.util.SequencedSet;

/**
 * An engine used for executing requests for the unified search.
 * 
 * Methods of this engine <b>should not</b> be called directly for applications
 * executing unified search.
 * 
 * All of the "requested" results are returned even if multiple pages are converted.
 */
public final class DefaultUnifiedSearchEngine implements UnifiedSearchEngine {

    private final static String PROP_NAME_SORT_SOURCES = "sort_sources";

    /**
     * Do not call directly.  This returns a list of all found
     * objects that users have "requested", even after multiple pages
     * are retrieved.
     * 
     * @param query the unified query
     * @return the list of all found entries
     */
    @Override
    public final UnifiedSearchResultIterator<?> find(UnifiedSearchQuery query) {
        try (Resource ru = Meter.unifiedSearchFind.getTimer().start()) {
            return findImpl(query);
        }
    }

    /**
     * 
     * @param query the query
     * @return all with max results set
     */
    private final UnifiedSearchResultIterator<?> findImpl(UnifiedSearchQuery query) {
        List<SingleSourceResultListBuilder<?>> resultsBySource = new ArrayList<>();

        SequencedSet<? extends UnifiedSearchSource<?>> sources = query.getSources();

        // With no sources there are no builders to merge, and the cap falls back to the context's
        // default journal request.
        if (sources.isEmpty()) {
            return new CollectionUnifiedSearchResultIterator<>(
                Collections.emptyList(),
                query.getContext().getDefaultJournalRequest().getMaxResults()
                );
        }

        for (UnifiedSearchSource<?> source : sources) {
            resultsBySource.add(SingleSourceResultListBuilder.forSource(query, source));
        }

        // The sort follows the builders' natural ordering, unless the "sort_sources" query
        // property is set to false.
        sort(query, resultsBySource);

        int maxResults = query.getMaxResults();

        // A positive query maximum is spread across the sources. Otherwise paging comes from the
        // journal request's offset and maximum.
        if (maxResults > 0) {
            tryToRequestEnoughResults(maxResults, resultsBySource, sources);
            // Sort again because request counts have changed, which may affect the builders'
            // ordering.
            sort(query, resultsBySource);
            return new AllResultsIterator(resultsBySource, maxResults);
        } else {
            return getIteratorForOffsetAndMax(resultsBySource, query.getContext().getDefaultJournalRequest());
        }
    }

    private static final void sort(UnifiedSearchQuery query, List<SingleSourceResultListBuilder<?>> resultsBySource) {
        if (com.bralatix.sdk.props.SimpleProperties.loadBoolean(query.getProperties(), PROP_NAME_SORT_SOURCES, true)) {
            Collections.sort(resultsBySource);
        }
    }

    /**
     * 
     * @param resultsBySource the results by source
     * @param jrequest the journal request
     * @return the iterator that respects the max
     */
    private static final UnifiedSearchResultIterator<?> getIteratorForOffsetAndMax(List<SingleSourceResultListBuilder<?>> resultsBySource,
                                                                                   CJournalRequest jrequest) {
        int maxFromJreq = jrequest.getMaxResults();
        if (maxFromJreq != -1) {
            List<UnifiedSearchResult<?>> aggregateResults = new ArrayList<>();
            int offset = jrequest.getResultsOffset();
            // The maximum is measured from the start of the whole list, so skipped results are
            // subtracted. For example, max 20 with offset 5 leaves room for 15.
            maxFromJreq -= offset;
            int resultsAdded = 0;
            // Results are _requested_ by now, so there is no need to poll any of the sources.
            for (SingleSourceResultListBuilder<?> currentSource : resultsBySource) {
                for (UnifiedSearchResult<?> result : currentSource.getRequestedResults()) {
                    // Offset results are skipped across source boundaries, so an offset can use up
                    // an entire source.
                    if (offset > 0) {
                        offset--;
                        continue;
                    }
                    resultsAdded++;
                    aggregateResults.add(result);
                    // The break leaves only the current source's loop, and later sources keep
                    // adding. The result is finally limited by the cap iterator.
                    if (resultsAdded > maxFromJreq) {
                        break;
                    }

                }
            }
            UnifiedSearchResultIterator<?> wrap = new CollectionUnifiedSearchResultIterator<>(aggregateResults, maxFromJreq);
            return new CapUnifiedSearchResultIterator<>(wrap, maxFromJreq, jrequest);
        } else {
            // A journal maximum of -1 means no limit, so every requested result is returned.
            return new AllResultsIterator(resultsBySource, Integer.MAX_VALUE);
        }
    }

    @SuppressWarnings("deprecation")
    static final void tryToRequestEnoughResults(int maxResults,
                                                List<SingleSourceResultListBuilder<?>> resultsBySource,
                                                SequencedCollection<? extends UnifiedSearchSource<?>> orderedSources
        ) {
        int missingForMax = 0;

        final int sourceCount = orderedSources.size();
        // Integer division splits the maximum evenly across sources, and the remainder is handled
        // after the first round. For example, a maximum of 10 over 3 sources asks 3 from each,
        // with 1 left over. An empty source list never reaches this point, so the divisor is at
        // least one.
        final int resultsPerSource = maxResults / sourceCount;
        final int additionalResults = maxResults % sourceCount;

        if (resultsPerSource > 0) {
            for (SingleSourceResultListBuilder<?> resultSet : resultsBySource) {
                // requestResults returns how many of the asked-for results the source could not
                // supply, and that shortfall is spread over the other sources below.
                missingForMax += resultSet.requestResults(resultsPerSource);
            }
        }

        // The remainder is counted as missing so that the incremental loop below hands it out one
        // at a time.
        if (additionalResults > 0) {
            // abuse this here for additionalResults hack
            missingForMax += additionalResults;
        }

        if (missingForMax == 0) {
            return;
        }

        // incrementally walk through the sources to request the remaining entries
        List<SingleSourceResultListBuilder<?>> stillHaveSomeMore = new ArrayList<>(resultsBySource);

        // Only sources that still have unrequested results take part in the redistribution.
        clearOutSetsWithNoMoreRemaining(stillHaveSomeMore.iterator());

        while (!stillHaveSomeMore.isEmpty()) {

            int minRemaining = getMinRemaining(stillHaveSomeMore.iterator());

            // how many IN EACH do we need to request?  If we have 5 missing and 5 remaining in each
            // we will request 1 in each.  But if we have 5 missing and 2 remaining in a set, we'll
            // only request 2.
            int perSource = missingForMax / stillHaveSomeMore.size();

            if (minRemaining < perSource) {
                perSource = minRemaining;
            }

            // If perSource goes to 0 the loop would never make progress
            if (perSource == 0) {
                // With one per source, the inner loop below returns as soon as the missing count
                // reaches zero. That stops leftover remainder results from going to every
                // remaining source.
                perSource = 1;
            }

            Iterator<SingleSourceResultListBuilder<?>> iter = stillHaveSomeMore.iterator();
            while (iter.hasNext()) {
                SingleSourceResultListBuilder<?> resultSet = iter.next();
                // perSource never exceeds the smallest remaining count, except when it is forced
                // to 1, so no builder is asked for more than it still has.
                resultSet.requestMore(perSource);
                missingForMax -= perSource;
                if (missingForMax == 0) {
                    return;
                }
            }
            // Builders exhausted by this round are dropped, and the loop ends once none remain,
            // even if results are still missing.
            clearOutSetsWithNoMoreRemaining(stillHaveSomeMore.iterator());

        }
    }

    private static final int getMinRemaining(Iterator<SingleSourceResultListBuilder<?>> iter) {
        // If no builders remain this stays Integer.MAX_VALUE, and the caller's loop has already
        // ended by then.
        int minRemaining = Integer.MAX_VALUE;
        while (iter.hasNext()) {
            int remaining = iter.next().remaining();
            if (remaining < minRemaining) {
                minRemaining = remaining;
            }
        }
        return minRemaining;
    }

    /**
     * Removes the builders that have no results remaining.
     */
    private static final void clearOutSetsWithNoMoreRemaining(Iterator<SingleSourceResultListBuilder<?>> iter) {
        while (iter.hasNext()) {
            if (iter.next().remaining() == 0) {
                iter.remove();
            }
        }
    }

    /**
     * The iterator for the resultsBySource that walks through all of the results
     * of one list and then the next.  It walks through all of the sources and grabs
     * the "requested" portion, aggregating results if they exist across pages.
     *
     */
    private static final class AllResultsIterator implements UnifiedSearchResultIterator<Object> {

        private final List<SingleSourceResultListBuilder<?>> resultsBySource;
        private final int maxResults;

        private Iterator<SingleSourceResultListBuilder<?>> bySourceIterator;

        /**
         * -1 means the size has not been computed yet. It is computed once from the requested
         * counts and not reset.
         */
        private int size = -1;

        private boolean ready;
        private UnifiedSearchResult<?> next;
        private boolean nextResultReturnedWasFromSourceWithMoreResults;
        private boolean lastResultReturnedWasFromSourceWithMoreResults;

        private Iterator<? extends UnifiedSearchResult<?>> forCurrentSource;

        private SingleSourceResultListBuilder<?> currentSource;

        private AllResultsIterator(List<SingleSourceResultListBuilder<?>> resultsBySource, int maxResults) {
            this.resultsBySource = resultsBySource;
            this.maxResults = maxResults;
            reset();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void reset() {
            this.next = null;
            this.ready = false;
            // The source walk starts over, and the current source is cleared so that findNextResult
            // begins with the first source.
            this.currentSource = null;
            this.forCurrentSource = null;
            this.bySourceIterator = resultsBySource.iterator();
        }

        @Override
        public final boolean hasNext() {
            makeReady();
            return this.next != null;
        }

        @Override
        public final UnifiedSearchResult<?> next() {
            if (hasNext()) {
                return consumeNext();
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public final int size() {
            computeSize();
            return size;
        }

        @Override
        public final boolean lastResultSourceHadMoreResults() {
            return lastResultReturnedWasFromSourceWithMoreResults;
        }

        @Override
        public final int getMaxRequested() {
            return maxResults;
        }

        @Override
        public final UnifiedSearchResultIterator<Object> copy() {
            // The copy shares the same builders but has its own cursor, starting from the first
            // source.
            return new AllResultsIterator(resultsBySource, maxResults);
        }

        private final void computeSize() {
            if (size > -1) {
                return;
            }
            int compute = 0;
            for (SingleSourceResultListBuilder<?> builder : resultsBySource) {
                compute += builder.getRequestedResultsCount();
            }
            this.size = compute;
        }

        private final UnifiedSearchResult<?> consumeNext() {
            UnifiedSearchResult<?> ret = this.next;
            this.next = null;
            this.ready = false;
            return ret;
        }

        /**
         * The next result is looked up lazily and held until consumed, so repeated hasNext calls
         * do not advance.
         */
        private final void makeReady() {
            if (!ready) {
                // this will get the next, null if there is none
                findNextResult();
                prepareSourceMaxed();
                ready = true;
            }
        }

        /**
         * Should be called after <code>findNextResult</code>
         */
        private final void prepareSourceMaxed() {
            // The flag moves forward one step. It describes the result that was just returned, not
            // the one being looked up now.
            this.lastResultReturnedWasFromSourceWithMoreResults = this.nextResultReturnedWasFromSourceWithMoreResults;
            if (forCurrentSource == null) {
                nextResultReturnedWasFromSourceWithMoreResults = false;
                return;
            }
            if (this.next == null) {
                nextResultReturnedWasFromSourceWithMoreResults = false;
                return;
            } else if (this.forCurrentSource.hasNext()) {
                nextResultReturnedWasFromSourceWithMoreResults = false;
                return;
            }
            // The requested portion of this source is used up, but the source still has
            // unrequested results. The result being returned is the last one shown from a source
            // that has more.
            if (currentSource.remaining() > 0) {
                // ok, it _has_ more, even if it isn't marked as "hasNext".  This is the case
                // when we actually have a config that has 12 results but a max of 4 
                nextResultReturnedWasFromSourceWithMoreResults = true;
            } else {
                nextResultReturnedWasFromSourceWithMoreResults = false;
            }
        }

        private final void findNextResult() {
            if (findNextResultInCurrentSource()) {
                return;
            }
            while (bySourceIterator.hasNext()) {
                this.currentSource = bySourceIterator.next();
                this.forCurrentSource = currentSource.getRequestedResults().iterator();
                if (findNextResultInCurrentSource()) {
                    return;
                }
            }
            this.next = null;
        }

        private final boolean findNextResultInCurrentSource() {
            // Before the first source is picked there is nothing to read, so the outer loop moves
            // on to the first source.
            if (this.currentSource == null) {
                return false;
            }
            if (forCurrentSource.hasNext()) {
                this.next = forCurrentSource.next();
                return true;
            }
            return false;
        }

    }

}
