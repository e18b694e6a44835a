package tsi.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;

import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.SimplestEntryResult;

import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.tsiDb;

/**
 * Base class for TSI functions for entry list iterators.
 */
public abstract class TsiDbEntryIterators {

	/**
	 * Create a date range that covers the first and last of the given result fqids.
	 */
	public static final DateRange createCoveredDateRange(final List<Long> resultFqids, final boolean newestFirst) {
		return createCoveredDateRange(null, resultFqids, newestFirst);
	}

	/**
	 * Create a date range that covers the first and last of the given result fqids.
	 */
	public static final DateRange createCoveredDateRange(final Context context, final List<Long> resultFqids,
			final boolean newestFirst) {
		final long first, last;
		if (resultFqids.isEmpty()) {
			first = last = -1L;
		} else {
			// Only the list's ends are used, so the list is expected to be in result order.
			first = resultFqids.getFirst().longValue();
			last = resultFqids.getLast().longValue();
		}
		return createCoveredDateRange(first, last, newestFirst, DateRange.loadNow(context));
	}

	/**
	 * Create a date range that covers the entry dates of the first and last results.
	 */
	public static final DateRange createCoveredDateRange(final long firstResultFqid, final long lastResultFqid,
			final boolean newestFirst) {
		return createCoveredDateRange(firstResultFqid, lastResultFqid, newestFirst, Date::new);
	}

	/**
	 * Create a date range that covers the entry dates of the first and last results; with no results, an empty range
	 * centered on now.
	 */
	public static final DateRange createCoveredDateRange(final long firstResultFqid, long lastResultFqid,
			final boolean newestFirst, final Supplier<Date> nowSupplier) {
		long firstResultDateRaw, lastResultDateRaw;

		if (firstResultFqid == lastResultFqid) {

			if (lastResultFqid == -1L) {
				return StandardDateRange.createEmptyCenteredOnNow(nowSupplier.get());
			}

			// Clearing the last end sends a single result through the branch that reads one date
			// for both ends.
			lastResultFqid = -1L;	// single result: use the first result's date only
		}
		if (firstResultFqid == -1L) {

			firstResultDateRaw = lastResultDateRaw = tsiDb.Meta.getEntryDateRaw(lastResultFqid);

		} else if (lastResultFqid == -1L) {

			firstResultDateRaw = lastResultDateRaw = tsiDb.Meta.getEntryDateRaw(firstResultFqid);

		} else {

			firstResultDateRaw = tsiDb.Meta.getEntryDateRaw(firstResultFqid);
			lastResultDateRaw = tsiDb.Meta.getEntryDateRaw(lastResultFqid);

		}

		if (newestFirst) {
			// Newest first means the first result is the latest, so the ends are swapped to keep
			// start before end.
			return dateRange(lastResultDateRaw, firstResultDateRaw);
		} else {
			return dateRange(firstResultDateRaw, lastResultDateRaw);
		}
	}

	/**
	 * Create a supplier of the date range that covers the first and last of the given result fqids.
	 */
	protected static final Supplier<DateRange> getCoveredDateRangeSupplier(final Context context, final List<Long> resultFqids,
			final boolean newestFirst) {
		return () -> createCoveredDateRange(context, resultFqids, newestFirst);
	}

	/**
	 * Widened by one millisecond each way so the boundary entries' own dates fall strictly inside
	 * the range.
	 */
	private static final DateRange dateRange(final long start, final long end) {
		return new StandardDateRange(previousDateValue(start), nextDateValue(end));
	}

	private static final Date previousDateValue(final long dateRaw) {
		return new Date(dateRaw - 1L);
	}

	private static final Date nextDateValue(final long dateRaw) {
		return new Date(dateRaw + 1L);
	}


	protected final TsiDbJournalInfo journalInfo;
	protected final TsiDbEntryQueries queries;
	protected final TsiDbEntryCreators creators;

	protected TsiDbEntryIterators(final TsiDbJournalInfo journalInfo, final TsiDbEntryQueries queries,
			final TsiDbEntryCreators creators) {
		this.journalInfo = journalInfo;
		this.queries = queries;
		this.creators = creators;
	}

	/**
	 * Get the queries instance for this request.
	 */
	public final TsiDbEntryQueries queries() {
		return queries;
	}

	/**
	 * Get the creators instance for this request.
	 */
	public final TsiDbEntryCreators creators() {
		return creators;
	}

	protected final TsiDbJournal journal() {
		return journalInfo.tsiDbSdkJournal();
	}


	/**
	 * Create a chron list iterator.
	 */
	public abstract EntryIterator createEntryIterator(final JournalRequest_ ctx);

	/**
	 * Create a labeled entries list iterator.
	 */
	public abstract EntryIterator createLabeledEntryIterator(final JournalRequest_ ctx, final LabelsQueryImpl<TsiDbLabelName> query);

	/**
	 * Create a labels-changed entries list iterator.
	 */
	public abstract EntryIterator createLabelsChangedEntryIterator(final JournalRequest_ ctx, final LabelsQueryImpl<TsiDbLabelName> query);

	/**
	 * Create a updated entries list iterator.
	 */
	public abstract EntryIterator createUpdatedEntryIterator(final JournalRequest_ ctx);

	/**
	 * Create an active threads entries list iterator.
	 */
	public abstract EntryIterator createActiveThreadsEntryIterator(final JournalRequest_ originalJreq);

	/**
	 * Create a labeled entries list iterator for the usage of a label, limited to the given fqids.
	 */
	public abstract EntryIterator createLabeledEntryIteratorForLabelUsage(final JournalRequest_ ctx, final TsiDbLabelName labelName, final List<Long> limitToFqids);


	/**
	 * Create a chron list iterator using general utilities.
	 */
	public EntryIterator createEntryIterator(final TsiDbFilteredEntryResults<SimplestEntryResult> filteredResults) {

		final GenericTsiDbEntryIterator<SimplestEntryResult> iter = new GenericTsiDbEntryIterator<>(filteredResults,
				creators.getNormalEntryCreator(filteredResults.getRequest()), false);

		return wrapEntryIterator(iter, filteredResults);
	}

	/**
	 * Create an updated entries list iterator using general utilities.
	 */
	public EntryIterator createUpdatedEntryIterator(final TsiDbFilteredEntryResults<TsiDbUpdatedEntryResult> filteredResults) {

		final GenericTsiDbEntryIterator<TsiDbUpdatedEntryResult> iter = new GenericTsiDbEntryIterator<>(filteredResults,
				creators.getUpdatedEntryCreator(filteredResults.getRequest()), false);

		return wrapEntryIterator(iter, filteredResults);
	}

	/**
	 * Create an active threads entries list iterator using general utilities.
	 */
	public EntryIterator createActiveThreadsEntryIterator(final TsiDbFilteredEntryResults<TsiDbActiveThreadsEntryResult> filteredResults) {

		final GenericTsiDbEntryIterator<TsiDbActiveThreadsEntryResult> iter = new GenericTsiDbEntryIterator<>(filteredResults,
				creators.getActiveThreadEntryCreator(filteredResults.getRequest()), false);

		return wrapEntryIterator(iter, filteredResults);
	}

	/**
	 * Wraps with the request's modified journal request, not the original, together with the
	 * iterator's own wrap options.
	 */
	public EntryIterator wrapEntryIterator(
			final GenericTsiDbEntryIterator<?> iter, final TsiDbFilteredEntryResults<?> filteredResults) {
		return journal().wrapEntryIterator(iter, filteredResults.getRequest().getModifiedJournalRequest(), iter.getWrapOptions());
	}

}
