/*
 * Answers unified search queries without keeping an index: add discards documents, and each find
 * wraps every query source in a SingleSourceResultListBuilder, optionally sorts the builders, and
 * asks them for results at query time. With a positive query maximum, tryToRequestEnoughResults
 * spreads that maximum across the builders in rounds, and AllResultsIterator walks their requested
 * results source by source. Otherwise results are paged by the default journal request's offset
 * and maximum. The iterators read the builders lazily, after find_ has finished all requesting.
 */
package core.traction.sdk.search.unified;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.iter.CollectionUnifiedSearchResultIterator;
import com.bralatix.sdk.iter.UnifiedSearchResultIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.UnifiedSearchIndex;
import com.bralatix.sdk.search.unified.UnifiedSearchIndexingDocument;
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
import java.util.Set;

public final class BruteForceUnifiedSearchIndex implements UnifiedSearchIndex {

  /**
   * Query property that switches sorting of the per-source builders; sorting is on when the
   * property is absent.
   */
  private static final String PROP_NAME_SORT_SOURCES = "sort_sources";

  /**
   * Adding documents to this index is a no-op; this index just
   * asks the sources each time it is queried.
   */
  @Override
  public final void add(UnifiedSearchIndexingDocument<?> document) {
    /* no-op */
  }

  /**
   * The timer is held open only while find_ builds the iterator, so time spent iterating results
   * afterwards is not measured.
   */
  @SuppressWarnings("resource")
  @Override
  public final UnifiedSearchResultIterator<?> find(UnifiedSearchQuery query) {
    try (Resource runningTimer = Meter.unifiedSearchFind.getTimer().start()) {
      return find_(query);
    }
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  private final UnifiedSearchResultIterator<?> find_(UnifiedSearchQuery query) {
    final List<SingleSourceResultListBuilder<?>> resultsBySource = new ArrayList<>();

    final Set<? extends UnifiedSearchSource<?>> sources = query.getSources();
    final List<? extends UnifiedSearchSource<?>> orderedSources;
    // A null source set is treated the same as an empty one.
    if (sources == null) {
      orderedSources = Collections.emptyList();
    } else {
      // Copied into a list so the sources get a fixed order and a count for the even split.
      orderedSources = new ArrayList<>(sources);
    }

    // if there were no sources then we're definitely done here
    if (orderedSources.isEmpty()) {
      // With no sources, the empty iterator's maximum comes from the context's default journal
      // request, not from the query's maximum.
      return new CollectionUnifiedSearchResultIterator<Object>(Collections.emptyList(), query.getContext().getDefaultJournalRequest().getMaxResults());
    }

    for (UnifiedSearchSource<?> source : orderedSources) {
      resultsBySource.add(SingleSourceResultListBuilder.forSource(query, source));
    }

    sort(query, resultsBySource);

    final int maxResults = query.getMaxResults();
    if (maxResults > 0) {
      tryToRequestEnoughResults(maxResults, resultsBySource, orderedSources);
      // Sorted again once requests are made; AllResultsIterator walks sources in this final list
      // order.
      sort(query, resultsBySource);
      return new AllResultsIterator(resultsBySource, maxResults);
    }

    // A zero or negative query maximum falls back to paging by the default journal request.
    return getIteratorForOffsetAndMax(resultsBySource, query.getContext().getDefaultJournalRequest());
  }

  private static final void sort(UnifiedSearchQuery query, List<SingleSourceResultListBuilder<?>> resultsBySource) {
    if (SimpleProperties.loadBoolean(query.getProperties(), PROP_NAME_SORT_SOURCES, true)) {
      Collections.sort(resultsBySource);
    }
  }

  private static final UnifiedSearchResultIterator<?> getIteratorForOffsetAndMax(List<SingleSourceResultListBuilder<?>> resultsBySource, CJournalRequest jrequest) {
    int maxFromJreq = jrequest.getMaxResults();
    if (maxFromJreq == -1) {
      // -1 means return all
      return new AllResultsIterator(resultsBySource, Integer.MAX_VALUE);
    }

    // aggregate all of the results..
    List<UnifiedSearchResult<?>> aggregateResults = new ArrayList<>();
    int offset = jrequest.getResultsOffset();
    // maxFromJreq becomes the count left after the offset; for example, max 10 with offset 3
    // allows 7 results once the first 3 are skipped.
    maxFromJreq -= offset;
    int resultsAdded = 0;

    for (SingleSourceResultListBuilder<?> currentSource : resultsBySource) {
      for (UnifiedSearchResult<?> result : currentSource.getRequestedResults()) {
        // The offset is consumed across sources in list order, so the skipped results may span
        // several sources.
        if (offset > 0) {
          offset--;
        } else {
          resultsAdded++;
          aggregateResults.add(result);
          if (resultsAdded > maxFromJreq) {
            break;
          }
        }
      }
    }

    UnifiedSearchResultIterator<?> wrap = new CollectionUnifiedSearchResultIterator<Object>(aggregateResults, maxFromJreq);
    // The collection is capped again using the same reduced maximum and the journal request.
    return new CapUnifiedSearchResultIterator<Object>(wrap, maxFromJreq, jrequest);
  }

  static final void tryToRequestEnoughResults(int maxResults, List<SingleSourceResultListBuilder<?>> resultsBySource, List<? extends UnifiedSearchSource<?>> orderedSources) {
    // of the total max results the number that would be allocated if
    // the number requested was evenly distributed to all of the sources
    int missingForMax = 0;
    final int sourceCount = orderedSources.size();
    // Even split with remainder: max 10 over 3 sources asks each for 3 and leaves 1 extra. Max 2
    // over 3 sources gives 0 each, so the first pass is skipped and both results go into
    // missingForMax.
    final int resultsPerSource = maxResults / sourceCount;
    final int additionalResults = maxResults%sourceCount;

    if (resultsPerSource > 0) {
      for (SingleSourceResultListBuilder<?> resultSet : resultsBySource) {
        // Whatever count requestResults returns is added to the shortfall that the later rounds
        // try to fill.
        missingForMax += resultSet.requestResults(resultsPerSource);
      }
    }

    // to offset the truncated resultsPerSource in the case of
    // rounding (and in almost no other way honestly)
    if (additionalResults > 0) {
      missingForMax += additionalResults;
    }

    // Zero means every source met its share and there was no remainder.
    if (missingForMax == 0) {
      return;
    }

    List<SingleSourceResultListBuilder<?>> stillHaveSomeMore = new ArrayList<>(resultsBySource);
    // Builders with nothing remaining are dropped first, so they get no further requests.
    clearOutSetsWithNoMoreRemaining(stillHaveSomeMore.iterator());

    // get more more
    while (!stillHaveSomeMore.isEmpty()) {
      int minRemaining = getMinRemaining(stillHaveSomeMore.iterator());
      // Each round asks every live builder for an equal share, capped by the smallest remaining
      // count. For example, 5 missing over builders with 10 and 2 remaining asks 2 each and leaves
      // 1 for the next round.
      int perSource = missingForMax / stillHaveSomeMore.size();

      if (minRemaining < perSource) {
        perSource = minRemaining;
      }

      // just to keep shaking the sticks here until we get all the requested
      // results..
      if (perSource == 0) {
        // Because perSource never exceeds missingForMax divided by the builder count, or is 1 when
        // fewer results are missing than there are builders, the counter reaches exactly zero
        // rather than passing it.
        perSource = 1;
      }

      for (SingleSourceResultListBuilder<?> resultSet : stillHaveSomeMore) {
        resultSet.requestMore(perSource);
        missingForMax-=perSource;

        // all done here
        if (missingForMax == 0) {
          return;
        }
      }

      // Drained builders are removed, so the loop also ends when no builder has anything
      // remaining, even if results are still missing.
      clearOutSetsWithNoMoreRemaining(stillHaveSomeMore.iterator());
    }
  }

  private static final int getMinRemaining(Iterator<SingleSourceResultListBuilder<?>> iter) {
    // Only called on a non-empty list, after drained builders have been removed.
    int minRemaining = Integer.MAX_VALUE;
    while (iter.hasNext()) {
      final int remaining = iter.next().remaining();
      if (remaining < minRemaining) {
        minRemaining = remaining;
      }
    }

    return minRemaining;
  }

  private static final void clearOutSetsWithNoMoreRemaining(Iterator<SingleSourceResultListBuilder<?>> iter) {
    while (iter.hasNext()) {
      if (iter.next().remaining() == 0) {
        iter.remove();
      }
    }
  }

  /**
   * Lazy iterator over each builder's requested results in list order. One result is looked ahead
   * and held in next, so a null result from a source ends iteration. maxResults is only reported
   * by getMaxRequested and does not limit what is returned.
   */
  private static final class AllResultsIterator implements UnifiedSearchResultIterator<Object> {

    private final List<SingleSourceResultListBuilder<?>> resultsBySource;
    private final int maxResults;

    private Iterator<SingleSourceResultListBuilder<?>> bySourceIterator;
    /**
     * -1 marks the size as not yet computed; once computed it stays cached, even across reset.
     */
    private int size = -1;
    private boolean ready;
    private UnifiedSearchResult<?> next;
    /**
     * Computed for the looked-ahead result and moved into the last flag on the next preparation,
     * so lastResultSourceHadMoreResults reports on the result prepared before the current one.
     */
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
      next = null;
      ready = false;
      currentSource = null;
      forCurrentSource = null;
      // Restarts at the first builder; the source flags and the cached size are kept.
      bySourceIterator = resultsBySource.iterator();
    }

    @Override
    public final boolean hasNext() {
      makeReady();
      return next != null;
    }

    @Override
    public final UnifiedSearchResult<?> next() {
      if (hasNext()) {
        return consumeNext();
      }

      throw new NoSuchElementException();
    }

    @Override
    public final int size() {
      computeSize();
      return size;
    }

    public final UnifiedSearchResult<?> nextResult() {
      return next();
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
      // The copy shares the same builders but starts from the beginning, with fresh flags and
      // size.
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

      size = compute;
    }

    private final UnifiedSearchResult<?> consumeNext() {
      UnifiedSearchResult<?> ret = next;
      next = null;
      ready = false;
      return ret;
    }

    private final void makeReady() {
      // The ready flag keeps repeated hasNext calls from advancing past a result that has not been
      // consumed.
      if (!ready) {
        findNextResult();
        prepareSourceMaxed();
        ready = true;
      }
    }

    private final void prepareSourceMaxed() {
      // move the 'next' into last
      lastResultReturnedWasFromSourceWithMoreResults = nextResultReturnedWasFromSourceWithMoreResults;

      // find out if the 'next' is from a source with more results
      if (forCurrentSource == null) {
        nextResultReturnedWasFromSourceWithMoreResults = false;
      }

      else if (next == null) {
        nextResultReturnedWasFromSourceWithMoreResults = false;
      }

      // definitely has more
      else if (forCurrentSource.hasNext()) {
        nextResultReturnedWasFromSourceWithMoreResults = false;
      }

      // ...check if the source maxed out
      else if (currentSource.remaining() > 0) {
        // True only when the prepared result is the last requested one from its source while that
        // source still has results remaining to request.
        nextResultReturnedWasFromSourceWithMoreResults = true;
      }

      // else the source is drained
      else {
        nextResultReturnedWasFromSourceWithMoreResults = false;
      }
    }

    private final void findNextResult() {
      if (findNextResultInCurrentSource()) {
        return;
      }

      while (bySourceIterator.hasNext()) {
        currentSource = bySourceIterator.next();
        // Each source's requested results are read only when the walk reaches it; sources with no
        // results are passed over by the loop.
        forCurrentSource = currentSource.getRequestedResults().iterator();

        if (findNextResultInCurrentSource()) {
          return;
        }
      }

      next = null;
    }

    private final boolean findNextResultInCurrentSource() {
      // Before the first source is reached there is no current iterator to read.
      if (currentSource == null) {
        return false;
      }

      if (forCurrentSource.hasNext()) {
        next = forCurrentSource.next();
        return true;
      }

      return false;
    }

  }

}
