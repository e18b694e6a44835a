/*
 * Abstract base that turns journal requests into SDK entry iterators by joining a query source
 * (TsiDbEntryQueries) with an entry factory (TsiDbEntryCreators). The concrete
 * createXxx(TsiDbFilteredEntryResults) methods wrap filtered results in a
 * GenericTsiDbEntryIterator using the matching creator from the request. They then pass it to the
 * journal's wrapEntryIterator together with the modified journal request. Static helpers work out
 * the date range covered by a list of result fqids, padded by one millisecond at each end.
 */
package tsi.sdk;

import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;

import core.traction.sdk.AbstractJournal;
import core.traction.sdk.SimplestEntryResult;

import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.tsiDb;

public abstract class TsiDbEntryIterators {
	
	/**
	 * With no context, an empty list yields a range centred on the current system time.
	 */
	public static final DateRange createCoveredDateRange(List<Long> resultFqids, boolean newestFirst) {
		return createCoveredDateRange((Context)null, resultFqids, newestFirst);
	}
	
	/**
	 * Takes the list's first and last fqids, using -1 when the list is empty; a one-item list
	 * gives the same fqid twice.
	 */
	public static final DateRange createCoveredDateRange(Context context, List<Long> resultFqids, boolean newestFirst) {
		return createCoveredDateRange(
				Iterators.getNext(resultFqids.iterator(), Long.valueOf(-1)),
				Iterators.getNext(Lists.reverse(resultFqids).iterator(), Long.valueOf(-1)),
				newestFirst,
				context == null ? null : context::getTodaysDate
		);
	}
	
	public static final DateRange createCoveredDateRange(long firstResultFqid, long lastResultFqid, boolean newestFirst) {
		return createCoveredDateRange(firstResultFqid, lastResultFqid, newestFirst, null);
	}
	
	/**
	 * If both fqids are -1, the result is an empty range centred on now. Equal fqids count as one
	 * result. If one side is -1, both ends take the other side's date. With newestFirst and dates
	 * 5000 and 2000, the range runs from 1999 to 5001. In oldest-first order with dates 2000 and
	 * 5000, it is also 1999 to 5001.
	 */
	public static final DateRange createCoveredDateRange(long firstResultFqid, long lastResultFqid, boolean newestFirst, Supplier<Date> nowSupplier) {
		if (firstResultFqid == lastResultFqid) {
			if (lastResultFqid == -1) {
				return StandardDateRange.createEmptyCenteredOnNow(nowSupplier == null ? new Date() : nowSupplier.get());
			} else {
				// Marks the second end missing, so the branch below looks up the single result's
				// date only once.
				lastResultFqid = -1l;
			}
		}
		
		final long lastResultDateRaw;
		final long firstResultDateRaw;
		if (firstResultFqid == -1) {
			firstResultDateRaw = lastResultDateRaw = tsiDb.Meta.getEntryDateRaw(lastResultFqid);
		} else if (lastResultFqid == -1) {
			lastResultDateRaw = firstResultDateRaw = tsiDb.Meta.getEntryDateRaw(firstResultFqid);
		} else {
			firstResultDateRaw = tsiDb.Meta.getEntryDateRaw(firstResultFqid);
			lastResultDateRaw = tsiDb.Meta.getEntryDateRaw(lastResultFqid);
		}
		if (newestFirst) {
			return new StandardDateRange(new Date(lastResultDateRaw - 1), new Date(firstResultDateRaw + 1));
		} else {
			return new StandardDateRange(new Date(firstResultDateRaw - 1), new Date(lastResultDateRaw + 1));
		}
	}
	
	/**
	 * The list is held by reference and read only when get() runs, so it reflects the list at that
	 * moment.
	 */
	protected static final Supplier<DateRange> getCoveredDateRangeSupplier(Context context, List<Long> resultFqids, boolean newestFirst) {
		return () -> createCoveredDateRange(context, resultFqids, newestFirst);
	}
	
	protected final TsiDbJournalInfo journalInfo;
	protected final TsiDbEntryQueries queries;
	protected final TsiDbEntryCreators creators;
	
	protected TsiDbEntryIterators(TsiDbJournalInfo journalInfo, TsiDbEntryQueries queries, TsiDbEntryCreators creators) {
		this.journalInfo = journalInfo;
		this.queries = queries;
		this.creators = creators;
	}
	
	public final TsiDbEntryQueries queries() {
		return queries;
	}
	
	public final TsiDbEntryCreators creators() {
		return creators;
	}
	
	/**
	 * The journal comes from journalInfo on each call rather than being stored here.
	 */
	protected final Journal_ journal() {
		return journalInfo.tsiDbSdkJournal();
	}
	
	public abstract EntryIterator createEntryIterator(JournalRequest_ jreq);
	public abstract EntryIterator createLabeledEntryIterator(JournalRequest_ jreq, AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> labelNamesQuery);
	public abstract EntryIterator createLabelsChangedEntryIterator(JournalRequest_ jreq, AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> labelNamesQuery, int limit);
	public abstract EntryIterator createUpdatedEntryIterator(JournalRequest_ jreq);
	public abstract EntryIterator createActiveThreadsEntryIterator(JournalRequest_ jreq);
	
	public abstract EntryIterator createLabeledEntryIteratorForLabelUsage(JournalRequest_ jreq, TsiDbLabelName labelName, List<Long> resultFqids);
	
	/**
	 * Each filtered-results overload picks its creator from the request carried by the results, so
	 * the creator always matches how those results were queried.
	 */
	public EntryIterator createEntryIterator(TsiDbFilteredEntryResults<SimplestEntryResult> filteredResults) {
		final GenericTsiDbEntryIterator<SimplestEntryResult> iter = new GenericTsiDbEntryIterator<>(
				filteredResults, creators.getNormalEntryCreator(filteredResults.getRequest()), false
		);
		return wrapEntryIterator(iter, filteredResults);
	}
	
	public EntryIterator createUpdatedEntryIterator(TsiDbFilteredEntryResults<TsiDbUpdatedEntryResult> filteredResults) {
		final GenericTsiDbEntryIterator<TsiDbUpdatedEntryResult> iter = new GenericTsiDbEntryIterator<>(
				filteredResults, creators.getUpdatedEntryCreator(filteredResults.getRequest()), false
		);
		return wrapEntryIterator(iter, filteredResults);
	}
	
	public EntryIterator createActiveThreadsEntryIterator(TsiDbFilteredEntryResults<TsiDbActiveThreadsEntryResult> filteredResults) {
		final GenericTsiDbEntryIterator<TsiDbActiveThreadsEntryResult> iter = new GenericTsiDbEntryIterator<>(
				filteredResults, creators.getActiveThreadEntryCreator(filteredResults.getRequest()), false
		);
		return wrapEntryIterator(iter, filteredResults);
	}
	
	/**
	 * Wraps using the modified journal request, not the original, along with the iterator's own
	 * wrap options.
	 */
	public EntryIterator wrapEntryIterator(GenericTsiDbEntryIterator<?> iter, TsiDbFilteredEntryResults<?> filteredResults) {
		return journal().wrapEntryIterator(iter, filteredResults.getRequest().getModifiedJournalRequest(), iter.getWrapOptions());
	}
	
}
