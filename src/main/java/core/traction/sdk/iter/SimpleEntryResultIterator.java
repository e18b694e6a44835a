package core.traction.sdk.iter;

import com.google.common.base.Suppliers;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;

import core.traction.sdk.EntryResult;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

import tsi.sdk.JournalRequest_;

/**
 * {@link EntryResultIterator} implementation that provides a wrapping iteration over 
 * an {@link Iterable} collection of {@link EntryResult}s, tracking additional information
 * including the number of results that were accepted and ignored. 
 */
public final class SimpleEntryResultIterator<R extends EntryResult> implements EntryResultIterator<R> {

    /**
     * Class for tracking the number of results iterated, and whether more results
     * should still be returned.
     */
    private abstract static class ResultCountTracker {
        /**
         * Subclasses read these counters directly in shouldStillReturnResults.
         */
        protected int acceptedCount;

        protected int ignoredCount;

        protected ResultCountTracker() {
            acceptedCount = 0;
            ignoredCount = 0;
        }

        /**
         * Count the specified result as accepted.
         */
        public final void accept(EntryResult next) {
            acceptedCount++;
            // onResult runs for ignored results too, so the last sort date tracks every result
            // returned, whether or not it was counted as accepted.
            onResult(next);
        }

        /**
         * Called when the last result was not accepted 
         *
         * @see #accept(EntryResult)
         */
        public final void ignore(EntryResult next) {
            ignoredCount++;
            onResult(next);
        }

        /**
         * Resets the counters to 0.
         */
        public final void reset() {
            acceptedCount = 0;
            ignoredCount = 0;
            onReset();
        }

        /**
         * Return the totally number of results that were counted.
         */
        public final int getAcceptedCount() {
            return acceptedCount;
        }

        /**
         * Return the totally number of results that were ignored.
         */
        public final int getIgnoredCount() {
            return ignoredCount;
        }

        /**
         * Return whether we should still return results. This keeps the iterator logic
         * contained in one place.
         */
        public abstract boolean shouldStillReturnResults();

        /**
         * Return a new ResultCountTracker with its counter reset to 0.
         */
        public abstract ResultCountTracker copy();

        /**
         * Update the counter implementations with the counted result.
         */
        protected abstract void onResult(EntryResult next);

        /**
         * Do any necessary setup to reset the counter.
         */
        protected abstract void onReset();
    }

    /**
     * This tracker keeps iteration going until min results are accepted, and then for as long as
     * the last result's sort date is still inside the requested range.
     */
    private static final class RequestedMinimumResultCountTracker extends ResultCountTracker {

        /**
         * Minimum count requested by the Iterator creator.
         */
        private final int min;

        /**
         * Date range requested by the Iterator creator.
         */
        private final DateRange requestedDateRange;

        /**
         * Date of last counted result.
         */
        private Date lastResultDate;

        /**
         * Instantiate a new counter with the specified minimum number
         * of results that is considered enough when the range results
         * are reached.
         */
        protected RequestedMinimumResultCountTracker(int min, DateRange requestedDateRange) {
            this.min = min;
            this.requestedDateRange = requestedDateRange;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean shouldStillReturnResults() {
            if (min > 0) {
                if (acceptedCount < min) {
                    return true;
                }
                else if (requestedDateRange.includes(lastResultDate)) {
                    return true;
                }
                else {
                    return false;
                }
            }
            // When min is 0 or less there is no limit at all. The factory uses
            // SimpleResultCountTracker in that case.
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final ResultCountTracker copy() {
            // The copy keeps the same settings but starts with zero counts and no last date.
            return new RequestedMinimumResultCountTracker(min, requestedDateRange);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onResult(EntryResult next) {
            lastResultDate = next.getSortDate();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onReset() {
            lastResultDate = null;
        }
    }

    private static final class SimpleResultCountTracker extends ResultCountTracker {

        /**
         * {@inheritDoc}
         */
        @Override
        public final boolean shouldStillReturnResults() {
            return true;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final ResultCountTracker copy() {
            return new SimpleResultCountTracker();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onResult(EntryResult next) {
            // we just accept whatever we get and don't change anything
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected final void onReset() {
            // nothing to do
        }
    }

    /**
     * Create the simplest ResultCountTracker instance using the specified minimum results
     * and upper date range.
     */
    private static final ResultCountTracker createResultCountTracker(int min, DateRange requestedDateRange) {
        if (min > 0) {
            return new RequestedMinimumResultCountTracker(min, requestedDateRange);
        }
        return new SimpleResultCountTracker();
    }

    /**
     * Produce a simple wrapppable empty iterator. Only the basics are set.
     */
    public static final <R extends EntryResult> SimpleEntryResultIterator<R> createEmptyInstance(JournalRequest_ jreq) {
        // The sort order 2, the empty result list and the upper bound 0 are fixed here. The
        // covered range is created lazily each time it is asked for, through the method reference.
        return new SimpleEntryResultIterator<R>(Collections.emptyList(), jreq, jreq.getFocusRange(), 2, jreq.getMinResults(), 0, StandardDateRange::createEmptyCenteredOnNow);
    }

    /**
     * Return a supplier that returns the requested range if the covered date range is null.
     */
    private static final Supplier<DateRange> getCoveredDateRangeSupplier(Supplier<? extends DateRange> coveredDateRange, DateRange requestedDateRange) {
        if (coveredDateRange == null) {
            return Suppliers.ofInstance(requestedDateRange);
        }
        else {
            // The supplier is memoized so the covered range is computed at most once and shared by
            // copies. If it supplies null, the requested range is used instead.
            Supplier<DateRange> useCoveredDateRange = Suppliers.memoize(coveredDateRange::get);
            return () -> ObjectUtils.getIfNull(useCoveredDateRange.get(), requestedDateRange);
        }
    }

    /**
     * Instantiate with an {@link Iterable} of {@link EntryResult}s which will be
     * iterated in sequential order. The coveredDateRange is set to the range for the
     * query.
     * 
     * @param rawResults
     *            Collection of {@link EntryResult}s.
     * @param jreq
     *            Request that was the initial source of the results.
     * @param sortOrder
     *            Sort order of the results.
     * @param min
     *            {@link int} specifying the minimum number of results
     *            that will be requested while iterating. This also signals that
     *            it should continue to request results below the range if
     *            needed to satisfy this number.
     * @param rawResultsUpperSizeBound
     *            {@link int} upper bound on how many items the raw results could contain.
     *            This value is set through the chain and provided upon request.
     */
    public SimpleEntryResultIterator(Iterable<R> rawResults, JournalRequest_ jreq, DateRange requestedDateRange, int sortOrder, int min, int rawResultsUpperSizeBound) {
        this(rawResults, jreq, requestedDateRange, sortOrder, min, rawResultsUpperSizeBound, null);
    }

    /**
     * Instantiate with an {@link Iterable} of {@link EntryResult}s which will be
     * iterated in sequential order.
     *
     * @param rawResults
     *            Collection of {@link EntryResult}s.
     * @param jreq
     *            Request that was the initial source of the results.
     * @param sortOrder
     *            Sort order of the results.
     * @param min
     *            {@link int} specifying the minimum number of results
     *            that will be requested while iterating. This also signals that
     *            it should continue to request results below the range if
     *            needed to satisfy this number.
     * @param rawResultsUpperSizeBound
     *            {@link int} upper bound on how many items the raw results could contain.
     *            This value is set through the chain and provided upon request.
     * @param coveredDateRange
     *            {@link Supplier} of {@link DateRange} that is the actual Date Range covered by the
     *            results. If this is edge for example, this will not be the same as the requested range.
     */
    public SimpleEntryResultIterator(Iterable<R> rawResults, JournalRequest_ jreq, DateRange requestedDateRange, int sortOrder, int min, int rawResultsUpperSizeBound, Supplier<? extends DateRange> coveredDateRange) {
        this(rawResults, jreq, sortOrder, rawResultsUpperSizeBound, getCoveredDateRangeSupplier(coveredDateRange, requestedDateRange), createResultCountTracker(min, requestedDateRange));
    }

    /**
     * Internal constructor.
     */
    private SimpleEntryResultIterator(Iterable<R> rawResults, JournalRequest_ jreq, int sortOrder, int rawResultsUpperSizeBound, Supplier<DateRange> coveredDateRange, ResultCountTracker resultCountTracker) {
        this.rawResults = rawResults;
        this.jreq = jreq;
        this.sortOrder = sortOrder;
        // The bound is checked after the other fields are assigned, but an exception means the
        // object is never returned.
        if (rawResultsUpperSizeBound < 0) {
            throw new  IllegalArgumentException("rawResultsUpperSizeBound < 0 (" + rawResultsUpperSizeBound + ")");
        }
        this.rawResultsUpperSizeBound = rawResultsUpperSizeBound;
        this.coveredDateRange = coveredDateRange;
        this.resultCountTracker = resultCountTracker;
        this.nextReady = false;
        this.mustCountLast = false;
    }

    /**
     * {@link Iterable} result set.
     */
    private final Iterable<R> rawResults;

    /**
     * The original {@link JournalRequest_} that produced this series of {@link EntryResult}s.
     */
    private final JournalRequest_ jreq;

    /**
     * Sort order setting for the results being iterated.
     */
    private final int sortOrder;

    /**
     * {@link DateRange} that bounds the (anticipated) results of this iterator.
     */
    private final Supplier<DateRange> coveredDateRange;

    /**
     * {@link ResultCountTracker} implementation for keeping track of how many total results have been iterated.
     */
    private final ResultCountTracker resultCountTracker;

    /**
     * {@link Iterator} over the backing rawResults {@link Iterable}.
     */
    private Iterator<R> iter;

    /**
     * Tracks whether the next item needed to be retrieved for an incremental iteration.
     */
    private boolean nextReady;

    /**
     * Tracks whether the last item returned was counted or not yet.
     */
    private boolean mustCountLast;

    /**
     * Holder for last returned result.
     */
    private R lastReturned;

    /**
     * Holder for the next value -- only one value may be queued at a time.
     */
    private R next;

    /**
     * Upper bound on the number of items this iterator could contain.
     */
    private final int rawResultsUpperSizeBound;

    /**
     * @see Object#toString()
     */
    @Override
    public final String toString() {
        return "SimpleEntryResultIterator";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getSortOrder() {
        return sortOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean hasNext() {
        // if we don't have another result
        if (getNextResult() == null) {
            return false;
        }

        // now, see if we need to keep looking for enough valid results
        if (resultCountTracker.shouldStillReturnResults()) {
            // we need to keep digging
            return true;
        }

        // we have enough results
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final R next() {
        // Every result must be passed to accept() or ignore() before the next one is taken, so the
        // tracker counts stay complete.
        if (mustCountLast) {
            throw new IllegalStateException("Last result not counted.");
        }

        // delegate to hasNext() to have the next result primed
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        lastReturned = next;
        mustCountLast = true;
        // Clearing this flag makes the following hasNext pull a fresh result from the backing
        // iterator.
        nextReady = false;
        return lastReturned;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void accept() {
        if (!mustCountLast) {
            throw new IllegalStateException("Last result already counted.");
        }
        resultCountTracker.accept(lastReturned);
        mustCountLast = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void ignore() {
        if (!mustCountLast) {
            throw new IllegalStateException("Last result already counted.");
        }
        resultCountTracker.ignore(lastReturned);
        mustCountLast = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void reset() {
        // If nothing has been returned yet, the counts are still zero. A hasNext-only peek leaves
        // iter set, and that state is kept as it is.
        if (iter == null || lastReturned == null) {
            // we're already reset (nothing retrieved)
            return;
        }

        // reinitialize everything.
        iter = null;
        resultCountTracker.reset();
        lastReturned = null;
        next = null;
        mustCountLast = false;
        nextReady = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getAcceptedResultCount() {
        return resultCountTracker.getAcceptedCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getIgnoredResultCount() {
        return resultCountTracker.getIgnoredCount();
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public final Long getLastResultId() {
        if (lastReturned == null) {
            return null;
        }
        return lastReturned.getFqid();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final JournalRequest_ getJournalRequest() {
        return jreq;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final EntryResultIterator<R> copy() {
        // The copy shares rawResults, so it iterates again from the start, while its tracker
        // begins at zero.
        return new SimpleEntryResultIterator<R>(this.rawResults, this.jreq, this.sortOrder, this.rawResultsUpperSizeBound, this.coveredDateRange, this.resultCountTracker.copy());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final EntryResultIterator<R> emptyCopy() {
        // The empty copy keeps the request, sort order and covered range, but has no results and
        // an upper bound of 0.
        return new SimpleEntryResultIterator<R>(Collections.emptyList(), jreq, sortOrder, 0, this.coveredDateRange, this.resultCountTracker.copy());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final DateRange getCoveredDateRange() {
        return coveredDateRange.get();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getUpperSizeBound() {
        return this.rawResultsUpperSizeBound;
    }

    /**
     * Initialize the iterator if first call and then return the next result
     * from the backing iterator, or null if there are no more without incrementing.
     */
    private final R getNextResult() {
        if (!nextReady) {
            next = findNextResult();
            nextReady = true;
        }
        return next;
    }

    /**
     * Do the work to search for the next result.
     */
    private final R findNextResult() {
        if (iter == null) {
            // The backing iterator is created lazily, so after reset() iteration restarts from the
            // start of rawResults.
            iter = rawResults.iterator();
        }
        if (iter.hasNext()) {
            return iter.next();
        }
        return null;
    }
}
