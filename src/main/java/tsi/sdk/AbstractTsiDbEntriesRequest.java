/*
 * Shared base for entry requests backed by the TSI store. It holds the original request, the
 * possibly modified child request, journal info, FQID filter, mapping, date range, sort order and
 * the total max result count. Static helpers prepare these inputs before construction. They pick
 * the date range to scan, narrow it through the mapping, and build child requests that fold a
 * simplified search, basic parameters or the previous chunk's position into the request. They also
 * compute covered date ranges. Instance methods sort FQID lists by creation date and provide
 * covered date ranges that are computed lazily.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.EntryResult;
import core.traction.sdk.util.AbstractEntryPredicate;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbProject;
import tsi.daterange;
import tsi.eval.Evaluator;
import tsi.eval.FunctionType;
import tsi.tsiDb;

/**
 *	Abstract parent class for TsiStore-backed search facility {@link TsiDbEntriesRequest TsiDbEntriesRequest} implementations.
 */
public abstract class AbstractTsiDbEntriesRequest<R extends EntryResult> implements TsiDbEntriesRequest<R>
{
	/**
	 *	All function types except {@link FunctionType#OR OR} and {@link FunctionType#NOT NOT}.
	 */
	public static final Set<FunctionType> SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES_ALT = ImmutableSet.copyOf(EnumSet.complementOf(EnumSet.of(FunctionType.OR, FunctionType.NOT)));
	/**
	 * Extension happens only when minResults is positive and the focus range is not all time. For
	 * example, min 5 with a one-week focus scans back to the start of time; min 0 keeps the
	 * default range.
	 */
	public static final daterange getUseDateRange(JournalRequest_ jreq)
	{
		int min = jreq.getMinResults();
		daterange range = daterange.createDefaultInstance(jreq);
		if ((min > 0) && ! jreq.getFocusRange().isAllTime())
		{
			//	extend the range back to the start of time so earlier entries can fill up minResults
			range = range.createRangeExtendedToStartOfTime();
		}
		return range;
	}
	/**
	 * The range is narrowed in place by the mapping using the filter, and that same object is
	 * returned.
	 */
	public static final daterange createTightDateRange(JournalRequest_ jreq, EntryMapping mapping, FqidPredicate fqidFilter)
	{
		daterange tightRange = getUseDateRange(jreq);
		applyMappingToDateRange(tightRange, mapping, fqidFilter);
		return tightRange;
	}
	/**
	 * Same as the overload above, but starts from a copy built from the given SDK range.
	 */
	public static final daterange createTightDateRange(DateRange sdkDateRange, EntryMapping mapping, FqidPredicate fqidFilter)
	{
		daterange tightRange = new daterange(sdkDateRange);
		applyMappingToDateRange(tightRange, mapping, fqidFilter);
		return tightRange;
	}
	/**
	 * Unlike createTightDateRange, this converts the range without an FQID filter.
	 */
	public static final daterange createDateRange(JournalRequest_ jreq, EntryMapping mapping)
	{
		daterange range = getUseDateRange(jreq);
		mapping.cvtDateRange(range);
		return range;
	}
	public static final EntryMapping createAccessProjectsEntryMapping(JournalRequest_ jreq)
	{
		return EntryMapping.createInstance(getAccessProjects(jreq.ctx), jreq.getRequestModerationParameters());
	}
	/**
	 * LinkedHashSet keeps the context's access project order and removes duplicates.
	 */
	public static final SequencedSet<TsiDbProject> getAccessProjects(Context_ ctx)
	{
		return TsiDbJournal.trustedProjectsToTsiDbProjects(ctx.getProjects().getAccess().stream()).collect(Collectors.toCollection(LinkedHashSet::new));
	}
	/**
	 * Mutates the given range rather than returning a new one.
	 */
	public static final void applyMappingToDateRange(daterange range, EntryMapping mapping, FqidPredicate fqidFilter)
	{
		mapping.cvtDateRange(range, fqidFilter, true);
	}
	/**
	 * The range spans the first and last results the mapping finds in tightRange, with the range's
	 * current date supplied lazily.
	 */
	public static final DateRange getCoveredDateRange(EntryMapping mapping, daterange tightRange)
	{
		return TsiDbEntryIterators.createCoveredDateRange(tightRange.getFirstResult(mapping), tightRange.getLastResult(mapping), false, tightRange::getCurrentDate);
	}
	/**
	 * Identity comparison decides "unchanged": the simplifier must return the same instance to
	 * avoid a child request. On a change, the search is cleared when the new evaluator is null or
	 * has a known value. When its value is still unknown, it becomes the active search.
	 */
	public static final JournalRequest_ getJournalRequestWithSimplifiedSearch(JournalRequest_ jreq, Function<Evaluator, Evaluator> evalSimplifier)
	{
		Evaluator eval = jreq.evaluator();
		Evaluator updatedEval = evalSimplifier.apply(eval);
		if (eval == updatedEval)
		{
			//	Don't bother creating a child request if the simplifier function doesn't actually change anything.
			return jreq;
		}
		jreq = jreq.getOrCreateChildRequest();
		if ((updatedEval != null) && (updatedEval.getKnownValue() == null))
		{
			jreq.setSearch(SearchExpression_.createInstance(updatedEval));
			jreq.setSearchActive(true);
		}
		else
		{
			jreq.setSearch(null);
		}
		return jreq;
	}
	/**
	 * The basic parameters are combined as a conjunction with any existing search, or set as the
	 * search when there is none.
	 */
	public static final JournalRequest_ getJournalRequestWithBasicParametersAppliedAsSearch(JournalRequest_ jreq)
	{
		SearchExpression_ search = SearchExpression_.createInstanceForBasicRequestParameters(jreq);
		if (search == null)
		{
			//	no basic parameters to apply as search, so don't bother creating a child request
			return jreq;
		}
		jreq = jreq.getOrCreateChildRequest();
		jreq.addConjunctionOrSetSearch(search);
		jreq.setSearchActive(true);
		return jreq;
	}
	/**
	 * When the previous chunk's position becomes the focus range, the results offset has already
	 * been consumed, so max and min shrink by it. Example: max 50, offset 20, min 30 gives max 30,
	 * offset 0, min 10. With min 10 the new min is max(0, -10) = 0, and a min of 0 stays 0.
	 */
	public static final JournalRequest_ getJournalRequestAdjustedForNextChunk(JournalRequest_ jreq, String debugName)
	{
		DateRange offsetDateRange = getOffsetDateRange(jreq, debugName);
		if (offsetDateRange == null)
		{
			return jreq;
		}
		jreq = jreq.getOrCreateChildRequest();
		jreq.setFocusRange(offsetDateRange);
		// The offset must be read before setResultsOffset(0) below clears it.
		int offset = jreq.getResultsOffset();
		int newMax = jreq.getMaxResults() - offset;
		Debug.explain.println(debugName, ": using offset focus range ", offsetDateRange, ", ignoring offset ", offset, "; new max = ", newMax);
		jreq.setMaxResults(newMax);
		jreq.setResultsOffset(0);
		int min = jreq.getMinResults();
		if (min > 0)
		{
			min -= offset;
			jreq.setMinResults(Math.max(0, min));
		}
		return jreq;
	}
	/**
	 * Returns null, leaving the request unchanged, in four cases: there is no previous chunk ID,
	 * the sort order is in neither listed group, the FQID is invalid, or the entry date is
	 * unknown. For descending orders the focus end becomes the last result's date. For ascending
	 * orders the focus begin becomes one millisecond after it.
	 */
	private static final DateRange getOffsetDateRange(JournalRequest_ jreq, String debugName)
	{
		String lastResultFqidStr = jreq.getPreviousChunkLastResultId();
		if (lastResultFqidStr == null)
		{
			return null;
		}
		boolean descending;
		switch (jreq.getSortOrder())
		{
			//	reverse chronological sort orders
			case 0, 2, 6, 22:
				descending = true;
				break;
			//	chronological sort orders
			case 1, 7, 21:
				descending = false;
				break;
			default:
				return null;
		}
		// The default -1 covers unparsable input, and any negative value is rejected below.
		long lastResultFqid = NativeTypeConversion.stringToLong(lastResultFqidStr, -1);
		if (lastResultFqid < 0)
		{
			Debug.logWarning(debugName + ": ignoring invalid previous chunk last result FQID " + lastResultFqidStr);
			return null;
		}
		long lastResultRawDate = tsiDb.Meta.getEntryDateRaw(lastResultFqid);
		if (lastResultRawDate < 0)
		{
			Debug.explain.println(debugName, ": ignoring unrecognized previous chunk last result FQID ", lastResultFqid);
			return null;
		}
		if (descending)
		{
			Date lastResultDate = new Date(lastResultRawDate);
			Debug.explain.println(debugName, ": previous chunk last result FQID ", lastResultFqid, " => ", lastResultDate);
			return new StandardDateRange(jreq.getFocusRange().getBeginDate(), lastResultDate);
		}
		else
		{
			// Adding one millisecond makes the next chunk begin after the last result's instant.
			// For example, a raw date of 1000 gives a begin of 1001.
			Date lastResultDate = new Date(lastResultRawDate + 1);
			Debug.explain.println(debugName, ": previous chunk last result FQID ", lastResultFqid, " => ", lastResultDate);
			return new StandardDateRange(lastResultDate, jreq.getFocusRange().getEndDate());
		}
	}
	protected final TsiDbJournalInfo journalInfo;
 	protected final JournalRequest_ originalJreq;
	/**
	 * jreq is the same object as originalJreq whenever no helper needed a child request.
	 */
	protected final JournalRequest_ jreq;
	/**
	 *	Filter (if any) applicable to all returned FQIDs, including those that go into fulfilling minResults
	 */
	protected final FqidPredicate fqidFilter;
	protected final EntryMapping mapping;
	protected final daterange dateRange;
	protected final SortOrder sortOrder;
	protected final int totalMaxResults;
	public AbstractTsiDbEntriesRequest(TsiDbJournalInfo journalInfo,
									   JournalRequest_ originalJreq,
									   JournalRequest_ jreq,
									   FqidPredicate fqidFilter,
									   daterange dateRange,
									   EntryMapping mapping,
									   SortOrder sortOrder, 
									   int totalMaxResults)
	{
		this.journalInfo = journalInfo;
		this.originalJreq = originalJreq;
		this.jreq = jreq;
		this.fqidFilter = fqidFilter;
		this.dateRange = dateRange;
		this.mapping = mapping;
		this.sortOrder = sortOrder;
		this.totalMaxResults = totalMaxResults;
	}
	@Override
	public final TsiDbJournalInfo getJournalInfo() {
		return journalInfo;
	}
	@Override
	public final JournalRequest_ getOriginalJournalRequest() {
		return originalJreq;
	}
	@Override
	public final JournalRequest_ getModifiedJournalRequest() {
		return jreq;
	}
	/**
	 * Sorts the list in place and returns the sort code for the order applied, using the same
	 * SortOrder test as the chron requests.
	 */
	protected final int sortChronologically(List<Long> results)
	{
		if (this.sortOrder.shouldUseDescendingIfSortingChronologically())
		{
			tsiDb.Meta.sortFqidsReverseChronologicallyByEntryCreationDate(results);
			//	reverse chronological creation date sort order
			return 2;
		}
		else
		{
			tsiDb.Meta.sortFqidsChronologicallyByEntryCreationDate(results);
			//	chronological creation date sort order
			return 1;
		}
	}
	/**
	 * The range is computed only when get is called, from the captured list. The caller must pass
	 * a list already sorted in the direction sortOrder implies, for example after
	 * sortChronologically. Later changes to that list affect the result.
	 */
	protected final Supplier<DateRange> getCoveredDateRangeSupplierForChronologicalResults(List<Long> chronologicallySortedResults)
	{
		return new Supplier<DateRange>()
		{
			@Override
			public final DateRange get() {
				return TsiDbEntryIterators.createCoveredDateRange(jreq.ctx,
																  chronologicallySortedResults,
																  AbstractTsiDbEntriesRequest.this.sortOrder.shouldUseDescendingIfSortingChronologically());
			}
			@Override public final String toString() {
				return "Exact covered date range provider for " + (AbstractTsiDbEntriesRequest.this.sortOrder.shouldUseDescendingIfSortingChronologically() ? "reverse chronologically" : "chronologically") + " sorted results";
			}
		};
	}
	@Override
	public final core.traction.sdk.util.AbstractEntryPredicate getRawResultsSearchFilter() {
		// The filter is derived from both the original and the modified request.
		return EntryFilters.getRawSearchResultsFilter(getOriginalJournalRequest(), getModifiedJournalRequest());
	}
}
