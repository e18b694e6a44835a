package tsi.sdk;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Entry;

import core.traction.sdk.EntryResult;
import core.traction.sdk.StandardIteratorWrapperOption;
import core.traction.sdk.util.EntryFilters;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Function;

/**
 * Generic entry iterator for TSI Db entries, backed by {@link TsiDbFilteredEntryResults}.
 */
public final class GenericTsiDbEntryIterator<R extends EntryResult> extends AbstractTsiDbEntryIterator
	{
	
	/**
	 * The {@link TsiDbFilteredEntryResults}, not null.
	 */
	private final TsiDbFilteredEntryResults<R> results;
	
	/**
	 * A {@link Function} for creating SDK-specific entries for this iterator.
	 */
	private final Function<R, Entry_> entryCreator;
	
	/**
	 * Tells if the results represented by this iterator may contain duplicate entries.
	 */
	private final boolean resultsMayContainDuplicates;
	
	/**
	 * The {@link Iterator} for this iterator's entries.
	 */
	private Iterator<Entry_> iter;
		
	/**
	 * Parameterized constructor.
	 */
	public GenericTsiDbEntryIterator(TsiDbFilteredEntryResults<R> results
			, Function<R, Entry_> entryCreator
			, boolean resultsMayContainDuplicates)
		{
		// Only one mapping per request; the base class keeps the journal info and the modified
		// request, and createIterator reads jreq from there.
		super( results.getRequest().getJournalInfo(), 
			results.getRequest().getModifiedJournalRequest() );
		
		this.results = results;
		this.entryCreator = entryCreator;
		this.resultsMayContainDuplicates = resultsMayContainDuplicates;
		// Builds the first iterator here so that hasNext and nextEntry work straight after
		// construction.
		reset();
		}
	
	/**
	 * Returns the wrapper options; the sort order is only applied if the results support
	 * arbitrary sorting.
	 */
	public final Set<StandardIteratorWrapperOption> getWrapOptions()
		{
		// Only results that support arbitrary sorting may be re-sorted by the wrapper; all others
		// keep their own order.
		if (results.shouldSupportArbitrarySorting())
			{
			return EnumSet.of
				( StandardIteratorWrapperOption.APPLY_SORT_ORDER
				, StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP
				, StandardIteratorWrapperOption.DO_NOT_SKIP_ENTRIES
				, StandardIteratorWrapperOption.SKIP_TO_START_OFFSET
				);
			}
		return EnumSet.of
			( StandardIteratorWrapperOption.DO_NOT_SORT
			, StandardIteratorWrapperOption.MAXIMUM_RESULTS_CAP
			, StandardIteratorWrapperOption.DO_NOT_SKIP_ENTRIES
			, StandardIteratorWrapperOption.SKIP_TO_START_OFFSET
			);
		}
	
	@Override
	public final String toString()
		{
		return "GenericTsiDbEntryIterator:" + this.results;
		}
	
	@Override
	public final Entry next()
		{
		return iter.next();
		}

	@Override
	public final boolean hasNext()
		{
		return iter.hasNext();
		}

	@Override
	public final void reset()
		{
		this.iter = createIterator();
		}

	@Override
	public final int size()
		{
		// Counts through a copy so that this iterator's position is left unchanged; the cost grows
		// with the number of results.
		return Iterators.size(copy());
		}
	
	@Override
	public final boolean isEmpty()
		{
		// Checks a fresh iterator so that the current position is not consumed.
		return ! createIterator().hasNext();
		}
	
	/**
	 * Returns the internal {@link #results} ordering.
	 */
	@Override
	public final int getSortOrder()
		{
		return results.getSortOrder();
		}

	@Override
	public final GenericTsiDbEntryIterator<R> copy()
		{
		// The results are copied so that the new iterator and this one advance independently.
		return new GenericTsiDbEntryIterator<>(this.results.copy()
			, this.entryCreator, this.resultsMayContainDuplicates);
		}
	
	private final Iterator<Entry_> createIterator()
		{
		return this.results.getEntryIterator(this.entryCreator
			, EntryFilters.getDefaultSdkFilter(jreq)
			, this.resultsMayContainDuplicates);
		}
	
	}
