/*
 * Builds and runs an active-threads chronological query. createInstance assembles the filters,
 * date range and comment-reference lookup, and the base class then feeds candidate comment fqids
 * through fqidIterator and createResult. For each candidate, createResult finds the thread root,
 * checks the root against its own filter, and walks the thread breadth-first to pick its newest
 * member (descending order) or oldest member (otherwise) inside the caller's original date range.
 * A candidate becomes a result only when it is that picked member, so a thread surfaces through
 * one member. The sort order, originalDateRange and commentRefs are shared by createResult, the
 * walk and its comparison helper.
 */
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
 * A request for active thread query results.
 */
public final class TsiDbActiveThreadsRequest extends AbstractTsiDbChronRequest<TsiDbActiveThreadsEntryResult> {

	/**
	 * Get a new instance.
	 */
	public static final TsiDbEntriesRequest<TsiDbActiveThreadsEntryResult> createInstance(TsiDbJournalInfo journalInfo,
			final JournalRequest_ jreq) {

		final JournalRequest_ originalJreq = jreq;


		// An EMPTY handling mode for the entry-type filter returns a request with no results and
		// skips all the setup below.
		switch (getQueryHandlingModeForIndexEntryTypeFilter(jreq)) {
		case EMPTY:
			return TsiDbNoResultsRequest.createInstance(journalInfo, originalJreq, TsiDbActiveThreadsEntryResult.class);
		default:
			// proceed with normal processing
			break;
		}


		final JournalRequest_ jreq2 = jreq.getOrCreateChildRequest();
		// The child request is widened to every project the context grants access to; the
		// requested-projects restriction is applied later, and only to thread roots, through
		// threadRootFqidFilter.
		jreq2.setProjects(jreq2.ctx.getProjects().getAccess());
		final EntryMapping mapping = EntryMapping.createDefaultInstance(jreq2);

		// The focus range is read from the original request before the chunk adjustment below, and
		// isNewerOrOlderThan tests member dates against this range rather than the adjusted one.
		final DateRange originalDateRange = originalJreq.getFocusRange();



		final JournalRequest_ jreq3 = getJournalRequestAdjustedForNextChunk(jreq2, "TsiDbActiveThreadsRequest");


		// Candidate comments are limited by entry type and the basic normal-query filter, with no
		// requested-projects term.
		final FqidPredicate fqidFilter = getCommentCandidateFqidFilter(journalInfo, originalJreq);
		final daterange dateRange = createTightDateRange(jreq3, mapping, fqidFilter);


		// Thread roots must pass the requested-projects, basic and normal-target filters, which is
		// stricter than the candidate filter.
		final FqidPredicate threadRootFqidFilter = getThreadRootFqidFilter(journalInfo, originalJreq);


		return new TsiDbActiveThreadsRequest(journalInfo, originalJreq, jreq3, fqidFilter, dateRange, mapping,
				SortOrder.forSdkSortOrder(jreq3), TsiDbEntriesRequest.getTotalMaxUpperBound(jreq3), threadRootFqidFilter,
				originalDateRange,
				TsiDbCommentReferences.createInstance(journalInfo, originalJreq, fqidFilter));
	}

	/**
	 * Package-visible for unit testing.
	 */
	@VisibleForTesting
	static final FqidPredicate getCommentCandidateFqidFilter(TsiDbJournalInfo journalInfo, final JournalRequest_ only) {
		return TsiDbEntryFilters.ENTRY_TYPE_FILTER_FOR_ACTIVE_THREADS_QUERY
				.and(TsiDbEntryFilters.getBasicFilterForNormalQuery(journalInfo, only));
	}

	/**
	 * Package-visible for unit testing.
	 */
	@VisibleForTesting
	static final FqidPredicate getThreadRootFqidFilter(TsiDbJournalInfo journalInfo, final JournalRequest_ only) {
		return EntryFilters.getRequestedProjectsFilter(only)
				.and(TsiDbEntryFilters.getBasicFilterForNormalQuery(journalInfo, only))
				.and(getRequestFilterForNormalTargets(journalInfo, only));
	}

	/**
	 * Implementation of {@link TsiDbActiveThreadsEntryResult}.
	 */
	private abstract class AbstractThreadResult implements TsiDbActiveThreadsEntryResult {


		final long threadRootFqid;


		AbstractThreadResult(final long threadRootFqid) {
			this.threadRootFqid = threadRootFqid;
		}


		@Override
		public final long getFqid() {
			return threadRootFqid;
		}


		// helpers

		protected final TsiDbAtomFactory atoms() {
			return journalInfo.atoms();
		}

		protected final TsiDbMeta meta() {
			return journalInfo.meta();
		}

	}

	/**
	 * Implementation of {@link TsiDbActiveThreadsEntryResult} for a non-root thread member.
	 */
	private final class ThreadMemberResult extends AbstractThreadResult {


		private final long commentFqid;


		private ThreadMemberResult(final long threadRootFqid, final long commentFqid) {
			super(threadRootFqid);
			this.commentFqid = commentFqid;
		}


		@Override
		public final String toString() {
			return "Thread member: " + atoms().getEntryId(commentFqid) + "=>" + atoms().getEntryId(threadRootFqid);
		}


		// results interface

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
	 * Implementation of {@link TsiDbActiveThreadsEntryResult} for a thread root that is itself the newest or oldest
	 * thread member within the date range.
	 */
	private final class InactiveThreadRootResult extends AbstractThreadResult {


		private InactiveThreadRootResult(final long threadRootFqid) {
			super(threadRootFqid);
		}


		@Override
		public final String toString() {
			return "Inactive thread root: " + atoms().getEntryId(threadRootFqid);
		}


		// results interface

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


	private final FqidPredicate threadRootFqidFilter;
	private final DateRange originalDateRange;
	private final TsiDbCommentReferences commentRefs;


	private TsiDbActiveThreadsRequest(final TsiDbJournalInfo journalInfo, final JournalRequest_ originalJreq,
			final JournalRequest_ jreq,
			final FqidPredicate fqidFilter, final daterange dateRange, final EntryMapping mapping,
			final SortOrder sortOrder, final int totalMaxResults,
			final FqidPredicate threadRootFqidFilter, final DateRange originalDateRange,
			final TsiDbCommentReferences commentRefs) {
		super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, totalMaxResults);
		this.threadRootFqidFilter = threadRootFqidFilter;
		this.originalDateRange = originalDateRange;
		this.commentRefs = commentRefs;
	}


	@Override
	protected int getSdkSortOrder() {
		// The returned constant depends only on whether chronological sorting is descending.
		if (sortOrder.shouldUseDescendingIfSortingChronologically()) {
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
	protected final TsiDbActiveThreadsEntryResult createResult(final Long fqidObj) {
		final long candidateCommentFqid = fqidObj.longValue();

		// A result of -1 means the candidate belongs to no thread, and the candidate is dropped as
		// null.
		final long threadRootFqid = commentRefs.getThreadRoot(candidateCommentFqid);
		if (threadRootFqid == -1L) {
			return null;
		}


		// thread root and thread member results

		if (threadRootFqid == candidateCommentFqid) {	// candidate is a thread root

			// A root candidate is reported only when inactive roots are requested and the root
			// itself is the picked member, meaning no other member in the range beats its date.
			if (!jreq.includeInactiveThreadRoots()) {
				return null;
			}

			if (!threadRootFqidFilter.test(threadRootFqid)) {
				return null;
			}

			if (getNewestOrOldestThreadMemberInDateRange(threadRootFqid) == candidateCommentFqid) {	// is newest or oldest thread member
				return new InactiveThreadRootResult(threadRootFqid);
			}

		} else {	// candidate is a thread member, and threadRootFqid is the (active) thread root

			if (!threadRootFqidFilter.test(threadRootFqid)) {
				return null;
			}

			// Every other member of the same thread gets null, so the thread is emitted once, at
			// the member whose post date becomes its sort date.
			if (getNewestOrOldestThreadMemberInDateRange(threadRootFqid) == candidateCommentFqid) {	// is newest or oldest thread member
				return new ThreadMemberResult(threadRootFqid, candidateCommentFqid);
			}

		}


		// Also reached when the candidate passes the filters but is not the picked member.
		return null;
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
		// The lambda reads the original request's focus date only when the supplier is called.
		return () -> StandardDateRange.createSimpleAllInstance(originalJreq.getFocusRange().getFocusDate());
	}

	@Override
	protected final boolean shouldFilterNullResults() {
		// Returning true marks the nulls produced by createResult as results to be filtered out.
		return true;
	}


	private final long getNewestOrOldestThreadMemberInDateRange(final long threadRootFqid) {
		long meterStart = TsiDbMeters.queryMainChronThreadsCurrentCommentFqid.start();
		try {

			// The finally block ends the meter even if the walk throws.
			return getNewestOrOldestThreadMemberInDateRangeImpl(threadRootFqid);

		} finally {
			TsiDbMeters.queryMainChronThreadsCurrentCommentFqid.end(meterStart);
		}
	}

	private final long getNewestOrOldestThreadMemberInDateRangeImpl(final long threadRootFqid) {
		final long threadRootDate = tsiDb.Meta.getEntryDateRaw(threadRootFqid);

		long newestOrOldestThreadMemberFqid = -1L;
		// Starting at 0 for descending order and Long.MAX_VALUE otherwise lets the first in-range
		// date win its comparison.
		long newestOrOldestThreadMemberDate = getInitNewestOrOldestThreadMemberDate();

		// The root is considered before any member, so on an equal date it keeps its place,
		// because later comparisons are strict.
		if (isNewerOrOlderThan(newestOrOldestThreadMemberDate, threadRootDate)) {
			newestOrOldestThreadMemberFqid = threadRootFqid;
			newestOrOldestThreadMemberDate = threadRootDate;
		}

		// seenFqids holds every fqid that has been queued; checking it before queueing stops
		// reference cycles from looping forever and examines each member once.
		final Set<Long> seenFqids = new HashSet<Long>();
		Long threadMemberFqidObj = threadRootFqid;
		seenFqids.add(threadMemberFqidObj);

		final Queue<Long> exploreFqids = new LinkedList<Long>();
		exploreFqids.add(threadMemberFqidObj);

		while (!exploreFqids.isEmpty()) {
			// Breadth-first: each polled fqid yields the fqids that refer to it as comments, and
			// those are queued in turn, so members at any depth are reached.
			final Iterator<XRef> incomingCommentRefs = commentRefs.getIncomingCommentReferences(exploreFqids.poll().longValue());
			while (incomingCommentRefs.hasNext()) {
				final long threadMemberFqid = incomingCommentRefs.next().getFqid();
				threadMemberFqidObj = threadMemberFqid;
				if (seenFqids.contains(threadMemberFqidObj)) {	// circling in thread (or unrelated branches in thread)
					continue;	// already processed or queued
				}
				seenFqids.add(threadMemberFqidObj);
				exploreFqids.add(threadMemberFqidObj);

				final long threadMemberDate = tsiDb.Meta.getEntryDateRaw(threadMemberFqid);
				if (isNewerOrOlderThan(newestOrOldestThreadMemberDate, threadMemberDate)) {
					newestOrOldestThreadMemberFqid = threadMemberFqid;
					newestOrOldestThreadMemberDate = threadMemberDate;

				}
			}
		}

		// The result is -1 when no member, the root included, has a date inside originalDateRange.
		return newestOrOldestThreadMemberFqid;
	}

	private final long getInitNewestOrOldestThreadMemberDate() {
		if (sortOrder.shouldUseDescendingIfSortingChronologically()) {
			return 0L;
		} else {
			return Long.MAX_VALUE;
		}
	}

	/**
	 * For example, with a descending order, a range covering dates 100 to 200, root date 90 and
	 * members A=150, B=180, C=210: the root and C fall outside the range, A beats the initial 0,
	 * and B beats 150, so B is picked. With an ascending order, A beats Long.MAX_VALUE and B fails
	 * 180 < 150, so A is picked.
	 */
	private final boolean isNewerOrOlderThan(final long curNewestOrOldestDate, final long threadMemberDate) {
		// A date outside the caller's range never replaces the current choice, whatever the sort
		// order.
		if (!originalDateRange.contains(threadMemberDate)) {
			return false;
		}
		if (sortOrder.shouldUseDescendingIfSortingChronologically()) {
			if (threadMemberDate > curNewestOrOldestDate) {
				return true;
			}
		} else {
			if (threadMemberDate < curNewestOrOldestDate) {
				return true;
			}
		}
		return false;
	}

}
