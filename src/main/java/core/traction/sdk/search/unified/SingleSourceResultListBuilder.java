/*
 * Collects one search source's results into a list and tracks how many of them a caller has asked
 * for. forSource drains the source's result iterator for a query into an ArrayList and passes it
 * to forResults, which wraps it. The requested count starts at the full list size and is reset or
 * grown by requestResults and requestMore, which clamp it to the size and report any shortfall.
 * Builders sort by the score of their first result, highest first.
 */
package core.traction.sdk.search.unified;

import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps all the code for managing the results of a single search source
 * in a central place.
 */
public class SingleSourceResultListBuilder<T> implements Comparable<SingleSourceResultListBuilder<?>> {

    private final UnifiedSearchSource<? extends T> source;
    private final List<UnifiedSearchResult<? extends T>> results;
    private final int size;
    /**
     * Number of leading results handed out by getRequestedResults; it starts equal to size, so
     * remaining is zero until a smaller count is requested.
     */
    private int reqResults;
    private final int maxScore;

    private SingleSourceResultListBuilder(UnifiedSearchSource<T> source, List<UnifiedSearchResult<? extends T>> results) {

        this.source = source;
        this.results = results;
        this.size = this.results.size();
        this.reqResults = this.size;
        // Uses the first result's score as this source's top score, or 0 for an empty list;
        // compareTo sorts on it.
        this.maxScore = size==0?0:this.results.getFirst().getScoredHit().getScore();
    }

    public final static <T> SingleSourceResultListBuilder<T> forSource(UnifiedSearchQuery query, UnifiedSearchSource<T> source) {

        final Iterator<UnifiedSearchResult<? extends T>>
            resultsIter = UnifiedSearchSource.safeFind(source, query);

        List<UnifiedSearchResult<? extends T>>
            results = new ArrayList<UnifiedSearchResult<? extends T>>();

        // Drains the whole iterator up front so size and maxScore can be fixed at construction.
        CollectionsUtil.addFromIterator(resultsIter, results);

        return forResults(source, results);
    }

    public final static <T> SingleSourceResultListBuilder<T> forResults(UnifiedSearchSource<T> source, List<UnifiedSearchResult<? extends T>> results) {
        return new SingleSourceResultListBuilder<T>(source, results);
    }

    public final int remaining() {
        return size - reqResults;
    }

    /**
      * @return the additional results requested beyond those available.
      */
    public final int requestResults(int reqResults) {
        // A request at or above size is clamped and the excess returned: with 5 results, asking
        // for 8 keeps 5 and returns 3.
        if (size<=reqResults) {
            this.reqResults = size;
            return reqResults - size;
        }

        this.reqResults = reqResults;
        return 0;
    }

    public final void requestMore(int n) {
        // not thread-safe
        this.requestResults(this.reqResults + n);
    }

    public final int getRequestedResultsCount() {
        return reqResults;
    }

    public final List<UnifiedSearchResult<? extends T>> getRequestedResults() {
        // Returns a view of the first reqResults entries of the held list, or an empty list when
        // the count is zero or less.
        return reqResults>0?this.results.subList(0, reqResults):Collections.emptyList();
    }

    public final UnifiedSearchSource<? extends T> getSource() {
        return source;
    }

    public final int getMaxScore() {
        return maxScore;
    }

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(size);
        ret.append(" results from ");
        ret.append(source.toString());
        return ret.toString();
    }

    @Override
    public final int compareTo(SingleSourceResultListBuilder<?> other) {
        // Negated so higher top scores sort first: 90 against 40 compares as negative.
        return -Integer.compare(this.getMaxScore(), other.getMaxScore());
    }

}
