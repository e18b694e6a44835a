/*
 * Builds entry results in chronological or reverse chronological order for a journal request. A
 * subclass supplies fqidIterator and createResult, and can build its FQID iterator on
 * baseFqidIterator, which asks the EntryMapping for FQIDs in the date range in the direction the
 * sort order picks. getResults wraps a lazy RawResultsIterable in a SimpleEntryResultIterator,
 * along with the focus range, SDK sort code, minimum result count, the mapping's upper size bound
 * and the subclass's covered date range provider. Static helpers decide whether an index entry
 * type filter can run as a query, and build the FQID predicate for normal targets.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.EntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;

import tsi.admin.TsiDbJournalInfo;
import tsi.config.ConfigurationManager;
import tsi.config.IndexEntryTypeFactory_;
import tsi.daterange;

/**
 *	Abstract parent class for chron sort order {@link TsiDbEntriesRequest TsiDbEntriesRequest} implementations.
 */
public abstract class AbstractTsiDbChronRequest<R extends EntryResult> extends AbstractTsiDbEntriesRequest<R>
{
	/**
	 * Null means the request has no type filter and yields NO_OP. An empty set yields EMPTY.
	 * Otherwise the first type whose configured queryable filter type is HIDDEN_NORMAL, NORMAL or
	 * EITHER yields EXECUTABLE. For example, with types {A, B} where only B maps to NORMAL, the
	 * loop passes A and returns EXECUTABLE at B.
	 */
	protected static final QueryHandlingMode getQueryHandlingModeForIndexEntryTypeFilter(JournalRequest_ jreq)
	{
		Set<IndexEntryType> types = jreq.getRequestedIndexEntryTypes();
		if (types == null)
		{
			//	no index entry type filter to execute as query, so that part trivially passes
			return QueryHandlingMode.NO_OP;
		}
		// An explicitly empty set differs from null: a filter was asked for but can match nothing.
		if (types.isEmpty())
		{
			return QueryHandlingMode.EMPTY;
		}
		IndexEntryTypeFactory_ indexEntryTypeFactory = ConfigurationManager.getIndexEntryTypes();
		for (IndexEntryType indexType : types)
		{
			switch (indexEntryTypeFactory.getQueryableFilterType(indexType))
			{
				case HIDDEN_NORMAL:
				case NORMAL:
				case EITHER:
					//	if any requested entry type is queryable at all, then an execute query including the index entry type filter makes sense
					return QueryHandlingMode.EXECUTABLE;
				default:
					//	otherwise, loop back through
			}
		}
		// Reached only when no requested type has a queryable kind, which is treated like an empty
		// request.
		return QueryHandlingMode.EMPTY;
	}

	/**
	 * The types part depends on the request. If it names index entry types, the filter comes from
	 * those. If not, the filter comes from getUnrequestedSpecialIndexEntryTypeFilter with the
	 * fixed names "normal" and "system". The result requires both the types and the authors
	 * predicates to pass.
	 */
	protected static final FqidPredicate getRequestFilterForNormalTargets(TsiDbJournalInfo journalInfo,
																		  JournalRequest_ originalJreq)
	{
		FqidPredicate authorsFilter = EntryFilters.getRequestedAuthorsFilter(journalInfo, originalJreq);
		FqidPredicate typesFilter;
		if (originalJreq.hasIndexEntryTypeFilter())
		{
			typesFilter = EntryFilters.getRequestedIndexTypesFilter(journalInfo, originalJreq);
		}
		else
		{
			typesFilter = EntryFilters.getUnrequestedSpecialIndexEntryTypeFilter(journalInfo,
																				 originalJreq,
																				 ImmutableSet.of("normal",
																								 "system"));
		}
		return typesFilter.and(authorsFilter);
	}
	/**
	 * Each iterator() call starts a fresh pass over a new FQID iterator from the subclass. Results
	 * are created lazily, only as they are consumed. Null results from createResult reach the
	 * consumer unless shouldFilterNullResults returns true.
	 */
	protected final class RawResultsIterable implements Iterable<R>
	{
		/**
		 * Private, so instances come only from getRawResultsIterable inside the enclosing request.
		 */
		private RawResultsIterable() {}
		@Override
		public final @Nonnull Iterator<R> iterator()
		{
			Iterator<R> ret = Iterators.transform(AbstractTsiDbChronRequest.this.fqidIterator(),
												  AbstractTsiDbChronRequest.this::createResult);
			if (AbstractTsiDbChronRequest.this.shouldFilterNullResults())
			{
				ret = Iterators.filter(ret, Objects::nonNull);
			}
			return ret;
		}
	}
	public AbstractTsiDbChronRequest(TsiDbJournalInfo journalInfo,
							   		 JournalRequest_ originalJreq,
							   		 JournalRequest_ jreq,
							   		 FqidPredicate fqidFilter,
							   		 daterange dateRange,
							   		 EntryMapping mapping,
							   		 SortOrder sortOrder,
							   		 int totalMaxResults)
	{
		super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, totalMaxResults);
	}
	@Override
	public final String toString() {
		// Produces, for example, "Name:{[a, b];[3, 7];(none) range}": type names, project IDs and
		// author IDs separated by semicolons, then the SDK form of the date range.
		return getQueryTypeName() + ":{" + getParamsString() + ' ' + dateRange.toSdkString() + '}';
	}
	private final String getParamsString()
	{
		return ArrayUtils.toString(jreq.getRequestedIndexEntryTypeNames(), "(none)") + ';' +
				Objects.toString(getProjectIds(), "(none)") + ';' +
				Objects.toString(getAuthorIds(), "(none)");
	}
	private final Set<Integer> getProjectIds()
	{
		// LinkedHashSet keeps the request's project order and drops duplicate IDs.
		return jreq.getProjects().stream().mapToInt(Project::getId).boxed().collect(Collectors.toCollection(LinkedHashSet::new));
	}
	private final Set<Integer> getAuthorIds()
	{
		Set<User> authors = jreq.getRequestedAuthors();
		// Null means no author filter and prints as "(none)"; an empty set is kept distinct and
		// prints as "[]".
		if (authors == null)
		{
			return null;
		}
		//	request should return only the specified authors' results
		Set<Integer> ret = new LinkedHashSet<>();
		authors.stream().map(u -> u.getId()).forEach(ret::add);
		return ret;
	}
	@Override
	public final EntryResultIterator<R> getResults()
	{
		// Only the iterable's creation is metered here; FQIDs are read when the returned iterator
		// is consumed.
		RawResultsIterable rawResults = getRawResultsIterable();
		// The focus range comes from the original request, while the minimum result count comes
		// from jreq, which may be a modified child request.
		return new SimpleEntryResultIterator<>(
				rawResults,
				this.jreq,
				this.originalJreq.getFocusRange(),
				this.getSdkSortOrder(),
				this.jreq.getMinResults(),
				this.getSizeBound(),
				this.getCoveredDateRangeProvider());
	}
	@Override
	public RawResultSet getSearchResults() {
		// Chron requests produce results only through getResults.
		throw new UnsupportedOperationException();
	}
	/**
	 * Uses the same SortOrder test as shouldGenerateDescendingOrderResults, so the sort code given
	 * to the results iterator matches the direction in which FQIDs are generated.
	 */
	protected int getSdkSortOrder()
	{
		if (this.sortOrder.shouldUseDescendingIfSortingChronologically())
		{
			//	reverse chronological creation date sort order
			return 2;
		}
		else
		{
			//	chronological creation date sort order
			return 1;
		}
	}
	protected final boolean shouldGenerateDescendingOrderResults() {
		if (this.sortOrder.shouldUseDescendingIfSortingChronologically()) {
			return true;
		}
		return false;
	}
	protected abstract Iterator<Long> fqidIterator();
	/**
	 * Logs the setup, then has the mapping iterate dateRange in the chosen direction, applying
	 * fqidFilter, with the base FQID meter passed along for timing.
	 */
	protected final Iterator<Long> baseFqidIterator()
	{
		boolean descending = shouldGenerateDescendingOrderResults();
		Debug.explain.println(getClass().getSimpleName(),
							  ": setting up ",
							  descending ? "reverse chron" : "chron",
							  " results for ",
							  this.dateRange.toSdkString(),
							  " via ",
							  this.mapping);
		return this.mapping.getFqidIterator(this.dateRange,
											descending,
											this.fqidFilter,
											/* meter */ getBaseFqidIteratorMeter());
	}
	protected abstract String getQueryTypeName();
	protected String getQueryFocusRangeString() {
		return jreq.getFocusRange().toString();
	}
	/**
	 * May return null; whether nulls reach callers depends on shouldFilterNullResults.
	 */
	protected abstract R createResult(Long fqid);
	protected abstract Meter getRawResultsSetupMeter();
	protected abstract Meter getBaseFqidIteratorMeter();
	protected abstract Supplier<DateRange> getCoveredDateRangeProvider();
	/**
	 *	Whether <code>null</code> results from {@link #createResult(Long)} are filtered out of the raw results.
	 *
	 *	@implNote By default, this method returns <code>false</code>.
	 */
	protected boolean shouldFilterNullResults()
	{
		return false;
	}
	/**
	 * The mapping computes the bound from this request's date range; it is passed to the results
	 * iterator as its size bound.
	 */
	private final int getSizeBound()
	{
		return this.mapping.getResultsUpperSizeBound(this.dateRange);
	}
	private final RawResultsIterable getRawResultsIterable()
	{
		Meter meter = getRawResultsSetupMeter();
		// The finally block ends the meter even if construction throws.
		long meterStartNanos = meter.start();
		try
		{
			return new RawResultsIterable();
		}
		finally
		{
			meter.end(meterStartNanos);
		}
	}
}
