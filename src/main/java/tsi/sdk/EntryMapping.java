package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.journal.RequestModerationParameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.LongPredicate;
import java.util.stream.Collectors;

import tsi.atom.TsiDbProject;
import tsi.daterange;
import tsi.tsiDb;

/**
 * Maps between the indices of a {@link daterange} and entry FQIDs ("FQMESSID"s), possibly
 * within multiple projects.
 */
public abstract class EntryMapping
	{
	/**
	 * The moderation parameters.
	 */
	private RequestModerationParameters moderationParams;
	
	/**
	 * Creates an instance with the specified moderation parameters.
	 */
	public EntryMapping(RequestModerationParameters moderationParams)
		{
		this.moderationParams = moderationParams;
		}
	
	//----------
	//-- Shared method declarations
	//----------
	
	/**
	 * Converts the specified date range to support this class' methods with the specified projects.
	 * 
	 * @param rng   the {@link daterange} to convert
	 */
	public abstract void cvtDateRange(daterange rng);
	
	/**
	 * Converts the date range and then tightens both of its ends to the first and last
	 * included FQIDs, applying a filter representing extra criteria for the entry's FQID.
	 */
	public void cvtDateRange(daterange rng, LongPredicate fqidFilter, boolean aggressive)
		{
		cvtDateRange(rng);
		// The ascending pass tightens the start index first; the descending pass runs only if that
		// found a match, because a collapsed range has nothing left to tighten from the other end.
		if (applyMappedIndex(rng, false, fqidFilter, aggressive))
			{
			applyMappedIndex(rng, true, fqidFilter, aggressive);
			}
		}
	
	/**
	 * Returns the unique entry ID ("FQMESSID") corresponding to the specified index.
	 * 
	 * @throws EntryOutOfRangeException if the index is out of range
	 */
	public abstract long cvtIndex2Fqmessid(int ind) throws EntryOutOfRangeException;
	
	/**
	 * Tells if the specified FQMESSID is included in this mapping.
	 */
	public abstract boolean includeFqmessid(long fqmessid);
	
	//----------
	//-- Shared method implementations
	//----------
	
	/**
	 * Returns the upper bound of the number of results this class could potentially yield.<br>
	 * In other words, the upper bound for {@link #getFqidIterator} and related methods.
	 * 
	 * @return the max possible number of results
	 */
	public final int getResultsUpperSizeBound(daterange dr)
		{
		// The stop index is exclusive, so a range from 3 to 10 can yield at most 7 results; the
		// filter may drop some of them.
		return dr.stopind - dr.startind;
		}
	
	/**
	 * Returns the earliest date within this object's range.
	 */
	public final Date getStartDate(daterange dr)
		{
		try
			{
			return tsiDb.Meta.getBasicEntryMetadata(cvtIndex2Fqmessid(dr.startind), false, moderationParams).getDate();
			}
		catch (final EntryOutOfRangeException e)
			{
			// An index outside the mapping yields the current time instead of an exception.
			return new Date();
			}
		}
	
	/**
	 * Returns the latest date within this object's range.
	 */
	public final Date getEndDate(daterange dr)
		{
		// A stop index of 0 means an empty range, so the epoch is returned without a lookup.
		if (dr.stopind == 0)
			{
			return new Date(0);
			}
		
		try
			{
			return tsiDb.Meta.getBasicEntryMetadata(cvtIndex2Fqmessid(dr.stopind - 1), false, moderationParams).getDate();
			}
		catch (final EntryOutOfRangeException e)
			{
			// As for the start date, an index outside the mapping falls back to the current time.
			return new Date();
			}
		}
	
	/**
	 * Returns an iterator for FQIDs in the date range.
	 * 
	 * @param descending   whether the date range's indices are iterated in descending order
	 */
	public final Iterator<Long> getFqidIterator(daterange dr, boolean descending, LongPredicate fqidFilter, Meter meter)
		{
		return new FqidIterator(dr.getIndexIterator(descending), fqidFilter, meter);
		}
	
	//----------
	//-- I T E R A T O R   I M P L E M E N T A T I O N
	//----------
	
	/**
	 * Simple implementation of an {@code Iterator<Long>} that performs the conversion from index to FQID.
	 */
	private final class FqidIterator implements Iterator<Long>
		{
		/**
		 * The {@link daterange.IndexIterator}.<br>
		 * The index itself is immediately translated into an FQID via
		 * {@link EntryMapping#cvtIndex2Fqmessid(int ind)}.
		 */
		private final daterange.IndexIterator indexIter;
		
		/**
		 * A filter applied to FQIDs.<br>
		 * This adds extra criteria beyond what this object's date range implies.
		 */
		private final LongPredicate fqidFilter;
		
		/**
		 * A {@link Meter} measuring the time spent finding the next FQID.
		 */
		private final Meter meter;
		
		/**
		 * Tells if the {@link #next()} FQID is ready to be returned.
		 */
		private boolean ready = false;
		
		/**
		 * The next FQID, or {@code null} if there are no more FQIDs.
		 */
		private Long next = null;
		
		/**
		 * Private constructor.
		 * 
		 * @param indexIter   the {@link daterange.IndexIterator}, not null
		 */
		private FqidIterator(daterange.IndexIterator indexIter, LongPredicate fqidFilter, Meter meter)
			{
			this.indexIter = indexIter;
			this.fqidFilter = fqidFilter;
			this.meter = meter;
			}
		
		@Override
		public final boolean hasNext()
			{
			makeReady();
			if (next == null)
				{
				return false;
				}
			return true;
			}
		
		@Override
		public final Long next()
			{
			makeReady();
			
			if (next == null)
				{
				throw new NoSuchElementException();
				}
			
			// Clearing the flag makes the next hasNext or next call scan ahead again; hasNext
			// alone never advances.
			ready = false;
			
			return next;
			}
		
		/**
		 * Makes sure that the next FQID has been loaded.
		 */
		private final void makeReady()
			{
			if (ready == false)
				{
				this.next = findNext();
				ready = true;
				}
			}
		
		/**
		 * Scans ahead and returns the next FQID if found, or {@code null} if there are no
		 * more FQIDs matching the current index boundaries.
		 */
		private final Long findNext()
			{
			final long nextFqid = findNextFqid(indexIter, fqidFilter, meter);
			// Integer.MIN_VALUE is the end marker, so no valid FQID may have that value.
			if (nextFqid == Integer.MIN_VALUE)
				{
				return null;
				}
			return nextFqid;
			}
		}
	
	//----------
	//-- P R I V A T E   M E T H O D S
	//----------
	
	/**
	 * Finds the next "valid" FQID from the specified index iterator, measuring the time
	 * taken via a {@link Meter}.
	 * 
	 * @param indexIter   the {@link daterange.IndexIterator}, not null
	 * @return the next FQID, or {@link Integer#MIN_VALUE} if there are no more FQIDs
	 * matching the current index boundaries
	 */
	private final long findNextFqid(daterange.IndexIterator indexIter, LongPredicate fqidFilter, Meter meter)
		{
		// The finally block stops the meter even when the lookup throws.
		final long startTime = meter.start();
		try
			{
			return findNextFqidImpl(indexIter, fqidFilter);
			}
		finally
			{
			meter.end(startTime);
			}
		}
	
	private final long findNextFqidImpl(daterange.IndexIterator indexIter, LongPredicate fqidFilter)
		{
		while (indexIter.hasNext())
			{
			final int ind = indexIter.next();
			final long fqid = getMappedFqid(indexIter, ind);
			// Unlike acceptForMappedIndex, this path does not check for a null filter, so a filter
			// is always required here.
			if (includeFqmessid(fqid) && fqidFilter.test(fqid))
				{
				// We've found a valid FQID.
				return fqid;
				}
			}
		
		// We went through the whole index structure looking for the next valid FQID,
		// without success.
		return Integer.MIN_VALUE;
		}
	
	/**
	 * Attempts to find the first-encountered valid mapped-entry index within this instance's
	 * date range, so that it can later be applied to the {@link daterange}.
	 * <p>
	 * Tracks the number of skipped indices, which is used as a heuristic for knowing when to
	 * stop a non-aggressive search.
	 * 
	 * @return the first-encountered valid mapped-entry index, else {@code null} if there were
	 * no satisfying entries
	 */
	private final MappedIndex findNextMappedIndex(daterange.IndexIterator indexIter, LongPredicate fqidFilter, boolean aggressive)
		{
		// Counts the rejected indices so that a non-aggressive search can stop early.
		int skippedBeforeMatch = 0;

		while (indexIter.hasNext())
			{
			final int ind = indexIter.next();
			final long fqid = getMappedFqid(indexIter, ind);
			if (acceptForMappedIndex(fqid, fqidFilter, aggressive, skippedBeforeMatch))
				{
				// Return either the highest or lowest mapped index within our range that
				// satisfies the caller's FQID filter, depending on indexIter's direction.
				return createMappedIndex(indexIter, ind, fqid);
				}
			else
				{
				skippedBeforeMatch++;
				}
			}
		return null;
		}
	
	/**
	 * Tells if the specified FQID is accepted as a mapped index, either because it matches or
	 * because a non-aggressive search has skipped too many indices already.
	 */
	private final boolean acceptForMappedIndex(long fqid, LongPredicate fqidFilter, boolean aggressive, int skippedBeforeMatch)
		{
		// A null filter accepts every FQID that the mapping includes.
		if (includeFqmessid(fqid) && (fqidFilter == null || fqidFilter.test(fqid)))
			{
			return true;
			}
		
		// Once more than 100 indices have been skipped without a match, a non-aggressive search
		// accepts the current index, even though it does not match. The range then stays wider
		// than it needs to be, but never drops a matching entry.
		final int skipAbortThreshold = 100;
		if (aggressive == false && skippedBeforeMatch > skipAbortThreshold)
			{
			// Give up looking for a tighter date range and accept the current index.
			Debug.explain.println("Skipped ", skippedBeforeMatch+1, " before non-aggressive search found next mapped FQID "
					+ "for determining a tighter date range; stopping now.");
			return true;
			}
		
		return false;
		}
	
	/**
	 * Gets the FQID for a given index, wrapping an {@link EntryOutOfRangeException} in a
	 * {@link TractionRuntimeException}.
	 */
	private final long getMappedFqid(daterange.IndexIterator indexIter, int ind)
		{
		try
			{
			return cvtIndex2Fqmessid(ind);
			}
		catch (final EntryOutOfRangeException e)
			{
			// Wrapped in an unchecked exception because the iterator methods cannot throw checked
			// exceptions; any index from the range is expected to map.
			throw new TractionRuntimeException("Failed to load an FQID for the index " + ind + " from " + indexIter, e);
			}
		}
	
	/**
	 * Reduces the date range from one end to the first mapped index found when iterating in
	 * the given direction, or collapses it if no such index exists.
	 * 
	 * @return {@code true} if a mapped index was found and applied, {@code false} if the date
	 * range was collapsed
	 */
	private final boolean applyMappedIndex(daterange dr, boolean descending, LongPredicate fqidFilter, boolean aggressive)
		{
		final MappedIndex result = findNextMappedIndex(dr.getIndexIterator(descending), fqidFilter, aggressive);
		if (result == null)
			{
			Debug.explain.println("Completely collapsing date range to empty because no mapped index could be found.");
			// Collapses the range from the end being scanned, so that it yields no results.
			dr.collapse(descending);
			return false;
			}
		else
			{
			result.apply(dr);
			return true;
			}
		}
	
	private final MappedIndex createMappedIndex(daterange.IndexIterator indexIter, int ind, long fqid)
		{
		if (indexIter.isDescending())
			{
			// increment since the stop index itself is not included
			return new DescendingOrderMappedIndex(++ind, fqid);
			}
		else
			{
			return new AscendingOrderMappedIndex(ind, fqid);
			}
		}
	
	/**
	 * Adjusts the specified date range based on a given tuple of index and FQID.
	 */
	private interface MappedIndex
		{
		
		/**
		 * Applies the index and FQID to the corresponding end of the date range.
		 */
		void apply(daterange dr);
		
		}
	
	private static abstract class AbstractMappedIndex implements MappedIndex
		{
		protected final int suppliedIndex;
		protected final long suppliedFqid;
		
		/**
		 * Constructor.
		 * 
		 * @param suppliedIndex   the index applied by the {@link #apply(daterange)} method
		 */
		private AbstractMappedIndex(int suppliedIndex, long suppliedFqid)
			{
			this.suppliedIndex = suppliedIndex;
			this.suppliedFqid = suppliedFqid;
			}
		
		}
	
	private final static class DescendingOrderMappedIndex extends AbstractMappedIndex
		{
		
		private DescendingOrderMappedIndex(int suppliedIndex, long suppliedFqid)
			{
			super(suppliedIndex, suppliedFqid);
			}
		
		@Override
		public final void apply(daterange dr)
			{
			dr.stopind = this.suppliedIndex;
			// Moves the raw end date one unit past the entry's date, so that the entry itself
			// stays within the range.
			dr.endDateRaw = tsiDb.Meta.getEntryDateRaw(this.suppliedFqid) + 1;
			}
		}
	
	private final static class AscendingOrderMappedIndex extends AbstractMappedIndex
		{
		
		private AscendingOrderMappedIndex(int suppliedIndex, long suppliedFqid)
			{
			super(suppliedIndex, suppliedFqid);
			}
		
		@Override
		public final void apply(daterange dr)
			{
			dr.startind = this.suppliedIndex;
			// Moves the raw start date one unit before the entry's date, so that the entry itself
			// stays within the range.
			dr.startDateRaw = tsiDb.Meta.getEntryDateRaw(this.suppliedFqid) - 1;
			}
		}
	
	//----------
	//-- S T A T I C   F A C T O R Y   M E T H O D S
	//----------
	
	/**
	 * Returns a {@link Set} of {@link TsiDbProject}s corresponding to
	 * the SDK {@link Project}s in the {@link JournalRequest_}'s
	 * project set.
	 * 
	 * @param jreq the journal request, not null
	 * @return the set 
	 * ({@code null} if none of the requested projects
	 * {@code instanceof TsiDbProject})
	 */
	public static final Set<TsiDbProject> getRequestedTsiDbProjects( JournalRequest_ jreq )
		{
		return EntryMapping.getRequestedTsiDbProjects( jreq, ActiveStatusFilter.EITHER );
		}
	
	/**
	 * Returns a {@link Set} of {@link TsiDbProject}s corresponding to the
	 * SDK {@link Project}s in a given {@link JournalRequest_}'s project set,
	 * applying the specified status filter.
	 * 
	 * @param jreq  the journal request, not null
	 * @param filter  the status filter, not null
	 * @return the set ({@code null} if none of the requested projects
	 * {@code instanceof TsiDbProject})
	 */
	public static final Set<TsiDbProject> getRequestedTsiDbProjects( JournalRequest_ jreq, ActiveStatusFilter filter )
		{
		return EntryMapping.getTsiDbProjects(jreq.getProjects(), filter);
		}
	
	/**
	 * Returns a {@link Set} of {@link TsiDbProject}s corresponding to
	 * the {@link Project}s in the specified {@link Collection}.
	 * 
	 * @param projs the projects, not null
	 * @param filter  the activity status filter, not null
	 * @return the set 
	 * ({@code null} if none of the requested projects
	 * {@code instanceof TsiDbProject})
	 */
	public static final Set<TsiDbProject> getTsiDbProjects
			( Collection<? extends Project> projs, ActiveStatusFilter filter )
		{
		final Set<TsiDbProject> projects = projs.stream().filter(filter)
			// Null if they aren't tsiDb projects.
			.map( p -> 
				ObjectsUtil.castIfAssignmentCompatible
					( p, TsiDbProject.class ) )
			.filter( Objects::nonNull ).collect(Collectors.toSet());
		// An empty result becomes null; createInstance turns null back into an empty set.
		return projects.isEmpty() ? null : projects; 
		}
	
	/**
	 * Creates an {@link EntryMapping} object for all active projects.
	 * 
	 * @param jreq the journal request, not null
	 */
	public static final EntryMapping createDefaultInstanceForAllActiveProjects( JournalRequest_ jreq )
		{
		return createInstance( tsiDb.Meta.getProjectSet(ActiveStatusFilter.ACTIVE), jreq.getRequestModerationParameters() );
		}
	
	/**
	 * Creates an {@link EntryMapping} object for the request's projects.
	 * 
	 * @param jreq the journal request, not null
	 */
	public static final EntryMapping createDefaultInstance( JournalRequest_ jreq )
		{
		return createInstance( getRequestedTsiDbProjects( jreq ),
			jreq.getRequestModerationParameters() );
		}
	
	/**
	 * Returns the appropriate type of {@link EntryMapping} for a given set of projects.<br>
	 * A single project is mapped by itself, any other number of projects by a multi-project
	 * mapping.
	 * 
	 * @see #createDefaultInstance(JournalRequest_)
	 */
	public static final EntryMapping createInstance(Set<TsiDbProject> projs, RequestModerationParameters moderationParams)
		{
		if (projs == null)
			{
			projs = ImmutableSet.of();
			}
		
		// Exactly one project gets the single-project mapping; zero or several projects, including
		// the empty set made from null, get the multi-project mapping.
		switch (projs.size())
			{
			case 1:
				return new SingleProjectMapping(projs.iterator().next(), moderationParams);
			default:
				return new MultiProjectMapping(projs, moderationParams);
			}
		}
	
	}
