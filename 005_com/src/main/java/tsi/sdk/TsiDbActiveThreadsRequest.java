package tsi.sdk;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.function.Supplier;

import tsi.TsiDbMeters;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.daterange;
import tsi.journal.TsiDbMeta;
import tsi.tsiDb;
import tsi.view.XRef;

/**
 * Support for main/all chron threads views.
 */
public final class TsiDbActiveThreadsRequest extends AbstractTsiDbChronRequest<TsiDbActiveThreadsEntryResult> {
    
    private final FqidPredicate threadRootFqidFilter;
    private final DateRange originalDateRange;
    private final TsiDbCommentReferences commentRefs;

    /**
     * Builds the request for the active-threads view. The stored filters are derived from
     * originalJreq, while paging, sorting and the tight date range come from the adjusted child
     * request.
     */
    public static final TsiDbEntriesRequest<TsiDbActiveThreadsEntryResult> createInstance(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
        // Choose an execution strategy based on the entry type filter.
        JournalRequest_ originalJreq = jreq;
        // An EMPTY mode short-circuits to a no-results request before any cloning or filter setup.
        // Every other mode falls through to the normal query path.
        switch (getQueryHandlingModeForIndexEntryTypeFilter(jreq)) {
            case EMPTY:
                // No results expected.
                return TsiDbNoResultsRequest.createInstance(journalInfo, originalJreq, TsiDbActiveThreadsEntryResult.class);

            default:
                // Expected normal behavior.
                break;
        }
        
        // Clone the request to allow local updates.
        jreq = jreq.getOrCreateChildRequest();
        
        // Filter by accessible projects.
        jreq.setProjects(jreq.ctx.getProjects().getAccess());
                
        // Make sure the sort data value is available.
        EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
                
        // Save the requested date range to filter subsequent results accordingly.
        final DateRange originalDateRange = originalJreq.getFocusRange();
        
        // Adjust date range to use any saved pagination state.
        jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbActiveThreadsRequest");
        
        // Define filters.
        FqidPredicate fqidFilter = getCommentCandidateFqidFilter(journalInfo, originalJreq);
        // The tight date range is computed from the paged request, so it may be narrower than the
        // focus range. originalDateRange is kept separately so that thread-member dates are tested
        // against the full requested range.
        daterange dateRange = createTightDateRange(jreq, mapping, fqidFilter);
        
        // Execute the query.
        final FqidPredicate threadRootFqidFilter = getThreadRootFqidFilter(journalInfo, originalJreq);
        // The comment references get the comment-candidate filter, not the thread-root filter.
        // Parents and incoming members must therefore look like comment candidates, while the root
        // is tested separately in createResult.
        return new TsiDbActiveThreadsRequest(
            journalInfo, 
            originalJreq, 
            jreq, 
            fqidFilter, 
            dateRange, 
            mapping, 
            TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq), 
            TsiDbEntriesRequest.getTotalMaxUpperBound(jreq), 
            threadRootFqidFilter, 
            originalDateRange, 
            TsiDbCommentReferences.createInstance(journalInfo, originalJreq, fqidFilter)
        );
    }

    /**
     * Fqid candidate filter for comment entries.
     * 
     * @param originalJreq the requested journal request
     * @return an fqid filter based on the requested journal request flags and meta
     */
    @VisibleForTesting
    static final FqidPredicate getCommentCandidateFqidFilter(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq) {
        // Comment entries must match the comment index entry type.
        return  TsiDbEntryFilters.ENTRY_TYPE_FILTER_FOR_ACTIVE_THREADS_QUERY.and(
                    TsiDbEntryFilters.getBasicFilterForNormalQuery(journalInfo, originalJreq));
    }
    
    /**
     * Fqid thread root filter for active root entries.
     * 
     * @param originalJreq the requested journal request
     * @return an fqid filter based on the requested journal request
     */
    @VisibleForTesting
    static final FqidPredicate getThreadRootFqidFilter(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq) {
        // The three filters are chained with and(). A thread root must pass the requested-projects
        // filter, the basic normal-query filter and the target meta filter.
        return  // Apply the requested projects filter.
                EntryFilters.getRequestedProjectsFilter(originalJreq).and(

                // Apply basic entry filters.
                TsiDbEntryFilters.getBasicFilterForNormalQuery(journalInfo, originalJreq)).and(
            
                // Apply requested filters based on the requested targets meta.
                getRequestFilterForNormalTargets(journalInfo, originalJreq));
    }
    
    /**
     * Base for both result kinds. getFqid always reports the thread root, so each thread yields at
     * most one result, keyed by its root.
     */
    private abstract class AbstractThreadResult implements TsiDbActiveThreadsEntryResult {
        final long threadRootFqid;

        AbstractThreadResult(long threadRootFqid) {
            this.threadRootFqid = threadRootFqid;
        }
        
        @Override
        public final long getFqid() {
            return threadRootFqid;
        }
        protected final TsiDbAtomFactory atoms() {
            return journalInfo.atoms();
        }
        
        protected final TsiDbMeta meta() {
            return journalInfo.meta();
        }
    }
    
    /**
     * A thread whose chosen member is a comment other than the root. Its sort date is that
     * comment's post date, not the root's.
     */
    private final class ThreadMemberResult extends AbstractThreadResult {
        private final long commentFqid;
        
        private ThreadMemberResult(long threadRootFqid, long commentFqid) {
            super(threadRootFqid);
            this.commentFqid = commentFqid;
        }
        
        @Override
        public final String toString() {
            return "Thread member: "+atoms().getEntryId(commentFqid)+"=>"+atoms().getEntryId(threadRootFqid);
        }
        
        @Override
        public final long getThreadMemberFqid() {
            return commentFqid;
        }
        
        @Override
        public final Date getSortDate() {
            return meta().getPostDate(commentFqid);
        }

        @Override
        public final boolean isInactiveThreadRoot() {
            return false;
        }
    }
    
    /**
     * A thread whose chosen member is the root itself. Both getFqid and getThreadMemberFqid return
     * the root fqid.
     */
    private final class InactiveThreadRotResult extends AbstractThreadResult {
        private InactiveThreadRotResult(long threadRootFqid) {
            super(threadRootFqid);
        }
        
        @Override
        public final String toString() {
            return "Inactive thread root: "+atoms().getEntryId(threadRootFqid);
        }
        
        @Override
        public final long getThreadMemberFqid() {
            return threadRootFqid;
        }
        
        @Override
        public final Date getSortDate() {
            return meta().getPostDate(threadRootFqid);
        }
        
        @Override
        public final boolean isInactiveThreadRoot() {
            return true;
        }
    }
    
    private TsiDbActiveThreadsRequest(            
            TsiDbJournalInfo journalInfo, 
            JournalRequest_ originalJreq, 
            JournalRequest_ jreq, 
            FqidPredicate fqidFilter, 
            daterange dateRange, 
            EntryMapping mapping, 
            TsiDbEntriesRequest.SortOrder sortOrder, 
            int totalMaxResults, 
            FqidPredicate threadRootFqidFilter,
            DateRange originalDateRange,
            TsiDbCommentReferences commentRefs) {
        // The superclass is given jreq, the paged clone; originalJreq is passed alongside it for
        // the covered-range and inclusion decisions made here.
        super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, totalMaxResults);
        this.threadRootFqidFilter = threadRootFqidFilter;
        this.originalDateRange = originalDateRange;
        this.commentRefs = commentRefs;
    }

    @Override
    protected int getSdkSortOrder() {
        // SDK sort order code matching the chronological sort direction.
        if (sortOrder.shouldUseDescendingIfSortingChronologically()) {
            // This SDK sort code is chosen only by the chronological direction; the numeric value
            // is kept as it stands.
            return 6;
        } else {
            return 7;
        }
    }

    @Override
    protected final Iterator<Long> fqidIterator() {
        return baseFqidIterator();
    }
    
    @Override
    protected final String getQueryTypeName() {
        return "ActiveThreads";
    }

    @Override
    protected final TsiDbActiveThreadsEntryResult createResult(Long fqidObj) {
        // Start by finding the candidate comment's (if it is, in fact, a comment entry)
        // thread root, if any, and then perform all necessary filter tests before claiming
        // that it is a final result.
        long candidateCommentFqid = fqidObj;
        // getThreadRoot returns -1 when the walk up reaches a filtered-out parent, the candidate
        // itself when it has no parent, and otherwise an ancestor.
        long threadRootFqid = commentRefs.getThreadRoot(candidateCommentFqid);
        
        if (threadRootFqid == -1L) {
            // The thread root path reaches a parent that didn't pass the
            // filters, so no thread root can be derived and the candidate
            // cannot be included as a result.
            return null;
        } else if (threadRootFqid == candidateCommentFqid) {
            // The candidate is already at the root of its thread, which means it 
            // serves as the validation that we have an inactive thread root. 
            // However, we should only return this record as a result if we have
            // opted in to include inactive thread roots.
            if (jreq.includeInactiveThreadRoots() && threadRootFqidFilter.test(threadRootFqid)) {
                // The root counts as a result only when it is itself the newest or oldest in-range
                // member of its thread. If an in-range comment beats it, that comment's candidate
                // supplies the thread instead.
                return (getNewestOrOldestThreadMemberInDateRange(threadRootFqid) == candidateCommentFqid) 
                        ? new InactiveThreadRotResult(threadRootFqid) : null;
            } else {
                return null;
            }
        } else if (threadRootFqidFilter.test(threadRootFqid)) {
            // The candidate is a comment entry, we found its thread root, and that thread
            // root passes our filters. The only remaining thing to do is make sure our 
            // candidate is the newest or oldest thread member in the date range -- otherwise 
            // another thread member has already called dibs.
            return (getNewestOrOldestThreadMemberInDateRange(threadRootFqid) == candidateCommentFqid) 
                    ? new ThreadMemberResult(threadRootFqid, candidateCommentFqid) : null;
        } else {
            // The candidate is a comment entry, we found its thread root, but that thread
            // root didn't pass our filters and should, therefore, not be included as
            // a result.
            return null;
        }
    }

    @Override
    protected final Meter getRawResultsSetupMeter() {
        return TsiDbMeters.queryMainChronThreadsSetup;
    }

    @Override
    protected final Meter getBaseFqidIteratorMeter() {
        return TsiDbMeters.queryMainChronThreadsNextFqid;
    }

    @Override
    protected final Supplier<DateRange> getCoveredDateRangeProvider() {
        // The range is rebuilt on each call from the requested focus date. It reports the whole
        // requested range as covered rather than the tight chunk range, because one thread result
        // may stand for members anywhere in that range.
        return ()-> {
            // We only know that we've covered the requested date 
            // range.
            return StandardDateRange.createSimpleAllInstance(originalJreq.getFocusRange().getFocusDate());
        };
    }

    @Override
    protected final boolean shouldFilterNullResults() {
        // createResult returns null for every candidate that is not its thread's winner, so nulls
        // must be dropped rather than emitted.
        return true;
    }
    
    /**
     * Wraps {@link #getNewestOrOldestThreadMemberInDateRangeImpl(long) }
     * in a single meter for analytics.
     * 
     * @param threadRootFqid the thread root fqid whose newest thread member in
     *                       the date range is being sought
     * @return the fqid of the newest or oldest thread root member in the date
     *         range
     */
    private final long getNewestOrOldestThreadMemberInDateRange(long threadRootFqid) {
        // The meter is ended in finally, so the elapsed time is recorded even if the walk throws.
        long meterStart = TsiDbMeters.queryMainChronThreadsCurrentCommentFqid.start();
        
        try {
            return getNewestOrOldestThreadMemberInDateRangeImpl(threadRootFqid);
            
        } finally {
            TsiDbMeters.queryMainChronThreadsCurrentCommentFqid.end(meterStart);
        }
    }
    
    /**
     * @param threadRootFqid the thread root fqid whose newest thread member in
     *                       the date range is being sought
     * @return the fqid of the newest or oldest thread root member in the date
     *         range
     */
    private final long getNewestOrOldestThreadMemberInDateRangeImpl(long threadRootFqid) {
                
        // Fqid/date tracking.
        long threadRootDate = tsiDb.Meta.getEntryDateRaw(threadRootFqid);
        // The result stays -1 when neither the root nor any reachable member has a date inside
        // originalDateRange.
        long newestOrOldestThreadMemberFqid = -1;
        // A sentinel that any in-range date beats. Descending starts at 0, so the first in-range
        // date wins; ascending starts at Long.MAX_VALUE.
        long newestOrOldestThreadMemberDate = getInitNewestOrOldestThreadMemberDate();
        
        // Check if the thread root is the newest thread member.
        if (isNewerOrOlderThan(newestOrOldestThreadMemberDate, threadRootDate)) {
            // The root competes like any member but must still fall inside the requested date
            // range.
            newestOrOldestThreadMemberFqid = threadRootFqid;
            newestOrOldestThreadMemberDate = threadRootDate;
        }
        
        // Prepare to walk the incoming 'comment' reference graph.
        Set<Long> seenFqids = new HashSet<>();
        // The walk is breadth-first over incoming comment references. The seen set stops
        // revisiting, so cycles or shared replies in the reference graph cannot loop forever or be
        // counted twice.
        Long threadMemberFqidObj = threadRootFqid;
        seenFqids.add(threadMemberFqidObj);
        Queue<Long> exploreFqids = new LinkedList<>();
        exploreFqids.add(threadMemberFqidObj);
        
        // Walk the incoming 'comment' reference graph.
        while (!exploreFqids.isEmpty()) {
            // getIncomingCommentReferences filters by the comment-candidate filter, so members
            // failing it are neither scored nor explored. Their own replies are therefore
            // unreachable through them.
            Iterator<XRef> incomingCommentRefs = commentRefs.getIncomingCommentReferences(exploreFqids.poll());
            while (incomingCommentRefs.hasNext()) {
                long threadMemberFqid = incomingCommentRefs.next().getFqid();
                threadMemberFqidObj = threadMemberFqid;
                if (!seenFqids.contains(threadMemberFqidObj)) {
                    seenFqids.add(threadMemberFqidObj);
                    exploreFqids.add(threadMemberFqidObj);
                    
                    // Is the current thread member the new newest thread member?
                    long threadMemberDate = tsiDb.Meta.getEntryDateRaw(threadMemberFqid);
                    // A strict comparison means that, on equal dates, the member visited first
                    // keeps the win. The winner can depend on traversal order when dates tie.
                    if (isNewerOrOlderThan(newestOrOldestThreadMemberDate, threadMemberDate)) {
                        newestOrOldestThreadMemberFqid = threadMemberFqid;
                        newestOrOldestThreadMemberDate = threadMemberDate;
                    }
                }
            }
        }
        
        // We have our winner!
        return newestOrOldestThreadMemberFqid;
    }

    /**
     * @return the newest or oldest thread member date to use to find
     *         the newest or oldest thread member depending on the
     *         requested sort direction; descending -> 0, ascending
     *         -> {@link Long#MAX_VALUE}
     */
    private final long getInitNewestOrOldestThreadMemberDate() {
        // The same direction test is used in isNewerOrOlderThan, so the sentinel and the
        // comparison always agree.
        if (sortOrder.shouldUseDescendingIfSortingChronologically()) {
            // Caller wants threads sorted by date of most recently updated
            // thread so init accordingly.
            return 0;
        } else {
            // Caller wants threads sorted by date of oldest member (yuck);
            // init accordingly.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Compares a current newest thread member date to the
     * input thread member date if the input date is within
     * the requested date range and returns {@code true} if
     * the input date is the new newest thread member date
     * and {@code false} if the current newest thread member
     * date continues to win.
     * 
     * @param curNewestOrOldestDate the current newest thread member date
     * @param threadMemberDate the date of the most recently visited thread
     *                         member
     * @return {@code true} if the input thread member date
     *         is newer than the input current newest thread
     *         member date and {@code false} otherwise
     */
    private final boolean isNewerOrOlderThan(long curNewestOrOldestDate, long threadMemberDate) {
        // Is the thread member within the current date range?
        if (!originalDateRange.contains(threadMemberDate)) {
            // Out-of-range members never win, even if they are newer or older. This is what
            // restricts a thread's sort date to the requested range.
            return false;
        }
        if (sortOrder.shouldUseDescendingIfSortingChronologically()) {
            if (threadMemberDate > curNewestOrOldestDate) {
                // Found a newer winner.
                return true;
            }
        } else {
            if (threadMemberDate < curNewestOrOldestDate) {
                // Found an older, winning loser.
                return true;
            }
        }
        
        // The most recently visited thread member is not the new newest or oldest
        // thread member by the relevant metric.
        return false;
    }
}
