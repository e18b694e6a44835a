/*
 * Puts entries in order, either by draining an EntryIterator into a new iterator or by sorting a
 * List in place, driven by integer sort-order codes taken from a CJournalRequest.
 * getSortedIterator and sort first normalise the code the same way: 101 without a custom
 * comparator becomes 0, and 25 without an active unified search becomes 2. They then return early
 * when the current order already matches, and reverse instead of sorting when 2 or 22 must become
 * 1 or 21. Every other code is mapped by getComparator to one of the static comparator chains. The
 * date comparators also write each non-null date they read onto the entry through setSortDate, so
 * comparing has a side effect on the entries.
 */
package com.bralatix.sdk.util;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

public final class EntrySort {

	private EntrySort() {
	}

	// Only use the base comparators when you need to reverse the sort order,
	// if it should be an exact reverse, do not combine base comparators with others
	private static final Comparator<Entry> BASE_CREATION_DATE_ASCENDING_ORDER_COMPARATOR	= comparingDates(Entry::getDate);
	/**
	 * Uses compareUTCDisplayDates, so entries without a start date sort after dated ones, while
	 * the Date-based comparators put undated entries first.
	 */
	private static final Comparator<Entry> BASE_START_DATE_ASCENDING_ORDER_COMPARATOR	= comparingUTCDisplayDates(Entry::getStartDate);
	/**
	 * Entries never completed have a null date and sort first here; reversing it for the
	 * latest-completion order moves them to the end.
	 */
	private static final Comparator<Entry> BASE_COMPLETED_DATE_ASCENDING_ORDER_COMPARATOR	= comparingDates(Entry::getDateCompleted);
	private static final Comparator<Entry> BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR		= comparingUTCDisplayDates(Entry::getDueDate);
	/**
	 * Boolean order puts false before true, so entries with isComplete() false come first.
	 */
	private static final Comparator<Entry> BASE_INCOMPLETE_FIRST_COMPARATOR				= Comparator.comparing(Entry::isComplete);
	private static final Comparator<Entry> BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR
		= Comparator.comparing(Entry::getTitleText, String.CASE_INSENSITIVE_ORDER);
	/**
	 * Thread size is the number of items returned by getThreadActivity().
	 */
	private static final Comparator<Entry> BASE_THREAD_SIZE_ASCENDING_ORDER_COMPARATOR
		= Comparator.comparingInt(EntrySort::getThreadSize);

	/**
	 * Titles are compared ignoring case; entries with equal titles fall back to newest creation
	 * date first, e.g. two entries titled "Plan" from Monday and Tuesday give Tuesday, then
	 * Monday.
	 */
	public static final Comparator<Entry> ASCENDING_ALPHABETIC_COMPARATOR			= BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR.thenComparing(BASE_CREATION_DATE_ASCENDING_ORDER_COMPARATOR.reversed());
	/**
	 * Only the title step is reversed, and the tie-break stays newest first, so this is not an
	 * exact reverse of the ascending order and cannot be reached by list reversal.
	 */
	public static final Comparator<Entry> DESCENDING_ALPHABETIC_COMPARATOR			= BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing(BASE_CREATION_DATE_ASCENDING_ORDER_COMPARATOR.reversed());
	public static final Comparator<Entry> OLDEST_FIRST_COMPARATOR					= BASE_CREATION_DATE_ASCENDING_ORDER_COMPARATOR;
	/**
	 * Exact reverse of the oldest-first order, which is what lets isReversible turn codes 2/22
	 * into 1/21 by reversing the sequence.
	 */
	public static final Comparator<Entry> NEWEST_FIRST_COMPARATOR					= BASE_CREATION_DATE_ASCENDING_ORDER_COMPARATOR.reversed();
	/**
	 * Orders ascending by the date of the first thread activity, or by the entry's own date when
	 * it has no thread activity.
	 */
	public static final Comparator<Entry> OLDEST_ACTIVE_THREAD_COMPARATOR			= comparingDates(EntrySort::getEarliestThreadActivityDate);
	/**
	 * Orders ascending by the date of the last thread activity, with the same fallback to the
	 * entry date.
	 */
	public static final Comparator<Entry> NEWEST_ACTIVE_THREAD_COMPARATOR			= comparingDates(EntrySort::getLatestThreadActivityDate);
	/**
	 * Smallest threads first; threads of equal size are ordered by the last-activity comparator.
	 */
	public static final Comparator<Entry> LEAST_ACTIVE_THREAD_COMPARATOR			= BASE_THREAD_SIZE_ASCENDING_ORDER_COMPARATOR.thenComparing(NEWEST_ACTIVE_THREAD_COMPARATOR);
	/**
	 * Only the size step is reversed, so equal-sized threads keep the same last-activity tie-break
	 * as the least-active order.
	 */
	public static final Comparator<Entry> MOST_ACTIVE_THREAD_COMPARATOR				= BASE_THREAD_SIZE_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing(NEWEST_ACTIVE_THREAD_COMPARATOR);
	/**
	 * Incomplete entries first, then due date ascending with undated entries after dated ones,
	 * then title as the final tie-break.
	 */
	public static final Comparator<Entry> EARLIEST_DUE_DATE_COMPARATOR				= BASE_INCOMPLETE_FIRST_COMPARATOR.thenComparing(BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
	/**
	 * Reversing both steps puts completed entries first and lists undated entries before dated
	 * ones, while the title tie-break still runs ascending.
	 */
	public static final Comparator<Entry> LATEST_DUE_DATE_COMPARATOR				= BASE_INCOMPLETE_FIRST_COMPARATOR.reversed().thenComparing(BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR.reversed()).thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
	/**
	 * Undated start dates go last, and equal start dates fall back to title then newest creation.
	 */
	public static final Comparator<Entry> EARLIEST_START_DATE_COMPARATOR			= BASE_START_DATE_ASCENDING_ORDER_COMPARATOR.thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
	/**
	 * Reversing the start-date step also moves undated entries to the front.
	 */
	public static final Comparator<Entry> LATEST_START_DATE_COMPARATOR				= BASE_START_DATE_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
	/**
	 * Undated completions go first here.
	 */
	public static final Comparator<Entry> EARLIEST_COMPLETION_DATE_COMPARATOR 		= BASE_COMPLETED_DATE_ASCENDING_ORDER_COMPARATOR.thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
	public static final Comparator<Entry> LATEST_COMPLETION_DATE_COMPARATOR 		= BASE_COMPLETED_DATE_ASCENDING_ORDER_COMPARATOR.reversed().thenComparing(ASCENDING_ALPHABETIC_COMPARATOR);
	/**
	 * Compares getDateLastModified with compareDates, so entries without a modification date come
	 * first.
	 */
	public static final Comparator<Entry> OLDEST_LAST_VERSION_COMPARATOR 			= comparingDates(Entry::getDateLastModified);
	public static final Comparator<Entry> NEWEST_LAST_VERSION_COMPARATOR 			= OLDEST_LAST_VERSION_COMPARATOR.reversed();
	
	/**
	 * Entries with no unified search result sort after all scored entries; scored entries follow
	 * UnifiedSearchResult.DESCENDING_SCORE_ORDER.
	 */
	private static final Comparator<Entry> BASE_UNIFIED_SEARCH_RESULT_SCORE_COMPARATOR
		= Comparator.comparing(Entry::getUnifiedSearchResult, Comparator.nullsLast(UnifiedSearchResult.DESCENDING_SCORE_ORDER));
	/**
	 * Ties in score fall through to due date, then start date, then title, with no creation-date
	 * step at the end.
	 */
	public static final Comparator<Entry> HIGHEST_UNIFIED_SEARCH_PM_RESULT_SCORE_FIRST
		= BASE_UNIFIED_SEARCH_RESULT_SCORE_COMPARATOR.thenComparing(BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(BASE_START_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR);
	/**
	 * Built with exactly the same chain as the PM comparator, so both give the same order.
	 */
	public static final Comparator<Entry> HIGHEST_UNIFIED_SEARCH_EVENT_RESULT_SCORE_FIRST
		= BASE_UNIFIED_SEARCH_RESULT_SCORE_COMPARATOR.thenComparing(BASE_DUE_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(BASE_START_DATE_ASCENDING_ORDER_COMPARATOR).thenComparing(BASE_TITLE_ALPHABETICAL_ASCENDING_ORDER_COMPARATOR);
	/**
	 * Equal scores fall back to newest creation date first.
	 */
	public static final Comparator<Entry> HIGHEST_UNIFIED_SEARCH_NORMAL_RESULT_SCORE_FIRST
		= BASE_UNIFIED_SEARCH_RESULT_SCORE_COMPARATOR.thenComparing(NEWEST_FIRST_COMPARATOR);


	// ---------------------------------------------------------------------------------------------- Iterator sorting

	/**
	 * If a list is specified in the request, its order is used. Otherwise, the sort order from
	 * {@link CJournalRequest#getSortOrder jrequest} is applied when possible, using the custom
	 * {@link Comparator} from the request where one is requested and available; when a score order
	 * is requested but no unified search is available, newest first is used instead.
	 *
	 * @param iter		The iterator that will be sorted; must NOT be prematurely exhausted
	 * @param jrequest	The request that specifies the sort order
	 *
	 * @return	An iterator in the requested order, or iter itself if it already has that order
	 * 			or no sorting applies.
	 */
	public static final EntryIterator getSortedIterator(EntryIterator iter, CJournalRequest jrequest) {
		// if there's a list specified, we should use it as the sort order.
		final ListContext list = jrequest.getList();
		// A list context takes precedence over every sort code, including a custom comparator.
		if(list != null) {
			return OrderedListUtil.order(jrequest.getContext(), iter, list);
		}

		int requestedSortOrder = jrequest.getSortOrder();
		int currentSortOrder = iter.getSortOrder();
		Comparator<? super Entry> customComparator = jrequest.getCustomSortOrder();
		
		// Code 0 matches no case in the switch below, so a custom request without a comparator
		// leaves the iterator unsorted.
		if (requestedSortOrder == 101 && customComparator == null) {
			requestedSortOrder = 0;
		}
		// A score order needs an active unified search; without one, newest first (2) is used.
		if (requestedSortOrder == 25 && !jrequest.hasActiveUnifiedSearch(Entry.class)) {
			requestedSortOrder = 2;
		}
		// Code 101 never short-circuits, because two iterators both tagged 101 may have been
		// sorted by different comparators.
		if (requestedSortOrder != 101 && currentSortOrder == requestedSortOrder) {
			return iter;
		}

		// Reversing costs one pass and no comparisons, and it is exact only because the oldest and
		// newest comparators are mirror images.
		if (isReversible(currentSortOrder, requestedSortOrder)) {
			return reverse(iter, requestedSortOrder);
		}

		// Reached when hasActiveUnifiedSearch reported a search but the find context itself may
		// still be null, so a second fallback is needed.
		if (requestedSortOrder == 25) {
			UnifiedSearchFindContext<Entry> entriesFindContext = jrequest.getUnifiedSearchContext(Entry.class);
			if (entriesFindContext != null) {
				return sortUnifiedSearchScoreOrder(iter, entriesFindContext.getSource(), entriesFindContext.getSourceQueryProperties());
			}
			Debug.logWarning(Debug.sdk, new IllegalStateException(), "Requested score sort order, but no UnifiedSearchFindContext is available; defaulting to newest first");
			// The fallback order is already in place, so the iterator is returned untouched and
			// not drained.
			if (currentSortOrder == 2) {
				return iter;
			}
			// Falls into the switch below and is handled by the standard comparator for code 2.
			requestedSortOrder = 2;
		}
		
		EntryIterator ret;
		// Every code listed for sortStandard has a comparator in getComparator, so none of them
		// returns the iterator unsorted.
		switch (requestedSortOrder) {
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 21:
		case 22:
		case 23:
		case 24:
			ret = sortStandard(iter, requestedSortOrder);
			break;

		case 4:
			ret = sortRandom(iter);
			break;

		case 101:
			ret = sortCustom(iter, customComparator);
			break;

		// Covers 0 and any unknown code: the iterator is returned as is and is not drained.
		default:
			ret = iter;
		}

		return ret;
	}

	/**
	 * When sdk debugging is off and the codes differ, a fresh empty iterator reporting the
	 * requested order is returned. Otherwise the original iterator keeps its own order, e.g. an
	 * empty source tagged 1 asked for 3 yields an iterator reporting 3 only when debugging is off.
	 */
	public static final EntryIterator getEmptyIteratorWithReportedSortOrder(EntryIterator exhaustedOrEmptyIterator, int requestedSortOrder) {
		return !Debug.sdk.enabled() && requestedSortOrder != exhaustedOrEmptyIterator.getSortOrder()
				? EntryIterator.EmptyEntryIterator.withSortOrder(requestedSortOrder)
				: exhaustedOrEmptyIterator;
	}

	// ---------------------------------------------------------------------------------------------- List sorting

	/**
	 * Sorts the given list of entries.
	 * <p>
	 * NOTE: The list's sortOrder is not updated to the new sortOrder.
	 * 
	 * @return	The sort order actually used during sorting;
	 * 			<b>warning:</b> may <em>not</em> be the sort order specified in jrequest.
	 */
	public static final int sort (List<? extends Entry> list, CJournalRequest jrequest, int currentSortOrder) {
		// Applies the same normalisation as the iterator path but has no list-context override;
		// the caller passes in the order the list already has.
		int requestedSortOrder = jrequest.getSortOrder();
		Comparator<? super Entry> customComparator = jrequest.getCustomSortOrder();

		if (requestedSortOrder == 101 && customComparator == null) {
			requestedSortOrder = 0;
		}
		if (requestedSortOrder == 25 && !jrequest.hasActiveUnifiedSearch(Entry.class)) {
			requestedSortOrder = 2;
		}
		// Returning the unchanged code tells the caller that the list was not touched.
		if (requestedSortOrder != 101 && currentSortOrder == requestedSortOrder) {
			return currentSortOrder;
		}

		if (isReversible(currentSortOrder, requestedSortOrder)) {
			// The list is reversed in place, so it must be mutable.
			Collections.reverse(list);
			return requestedSortOrder;
		}

		if (requestedSortOrder == 25) {
			// Returns 2 instead of 25 if no find context is available.
			return sortUnifiedSearchScoreOrder(list, jrequest, currentSortOrder);
		}

		final int ret;
		switch (requestedSortOrder) {
		case 1:
		case 2:
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 21:
		case 22:
		case 23:
		case 24:
			ret = sortStandard(list, currentSortOrder, requestedSortOrder);
			break;

		case 4:
			ret = 4;
			// Shuffles in place with the default random source, so repeated calls give different
			// orders.
			Collections.shuffle(list);
			break;

		case 101:
			ret = 101;
			list.sort(customComparator);
			break;

		default:
			// Unknown codes and 0 leave the list as is and report the order it already had.
			ret = currentSortOrder;
		}

		return ret;
	}

	// ---------------------------------------------------------------------------------------------- Helpers

	private static final boolean isReversible(int currentSortOrder, int requestedSortOrder) {
		// Only the oldest-first codes can be produced by reversing, and only from the newest-first
		// codes 2 and 22; requesting 2 from 1 goes through a full sort.
		switch (requestedSortOrder) {
		case 1:
		case 21:
			return currentSortOrder == 2 || currentSortOrder == 22;
		}

		return false;
	}

	private static final EntryIterator sortStandard(EntryIterator iter, int requestedSortOrder) {
		final Comparator<? super Entry> comparator = getComparator(requestedSortOrder);
		// A null comparator means the code has no standard ordering, so the input is passed
		// through.
		if (comparator == null) {
			return iter;
		}

		return sort(iter, comparator, requestedSortOrder);
	}

	private static final EntryIterator sortUnifiedSearchScoreOrder(EntryIterator iter, UnifiedSearchSource<Entry> searchSource, GetProperty sourceQueryProps) {
		return sort(iter, getUnifiedSearchScoreOrderComparator(searchSource, sourceQueryProps), 25);
	}

	/**
	 * Returns the order actually applied so the caller can record it, because the list itself
	 * carries no order tag.
	 */
	private static final int sortStandard(List<? extends Entry> list, int currentSortOrder, int requestedSortOrder) {
		final Comparator<? super Entry> comparator = getComparator(requestedSortOrder);
		if (comparator == null) {
			return currentSortOrder;
		}

		list.sort(comparator);
		return requestedSortOrder;
	}

	private static final int sortUnifiedSearchScoreOrder(List<? extends Entry> list, CJournalRequest jrequest, int currentSortOrder) {
		final UnifiedSearchFindContext<Entry> entriesFindContext = jrequest.getUnifiedSearchContext(Entry.class);
		// Unlike the iterator path, the fallback here sorts even when the list is already newest
		// first.
		if (entriesFindContext != null) {
			list.sort(getUnifiedSearchScoreOrderComparator(entriesFindContext.getSource(), entriesFindContext.getSourceQueryProperties()));
			return 25;
		} else {
			Debug.logWarning(Debug.sdk, new IllegalStateException(), "Requested score sort order, but no UnifiedSearchFindContext is available; defaulting to newest first");
			return sortStandard(list, currentSortOrder, 2);
		}
	}

	/**
	 * Drains the iterator fully before sorting, so the input cannot be reused afterwards; an
	 * exhausted input goes to the empty-iterator helper.
	 */
	private static final EntryIterator sort(EntryIterator iter, Comparator<? super Entry> comparator, int requestedSortOrder) {
		if (iter.hasNext()) {
			ArrayList<Entry> all = readAll(iter);
			all.sort(comparator);
			return new CollectionEntryIterator(all, requestedSortOrder);
		}
		return getEmptyIteratorWithReportedSortOrder(iter, requestedSortOrder);
	}

	/**
	 * TODO: Refactor to use constants for sort order.
	 */
	private static final Comparator<? super Entry> getComparator(int requestedSortOrder) {
		// Codes 1/21 and 2/22 share comparators, which is why isReversible treats them as pairs.
		// Codes 4, 25, 101 and 0 yield null here, because they are handled elsewhere.
		Comparator<? super Entry> comparator;
		switch (requestedSortOrder) {
		case 1:
		case 21:
			comparator = OLDEST_FIRST_COMPARATOR;
			break;
		case 2:
		case 22:
			comparator = NEWEST_FIRST_COMPARATOR;
			break;
		case 3:
			comparator = ASCENDING_ALPHABETIC_COMPARATOR;
			break;
		case 5:
			comparator = DESCENDING_ALPHABETIC_COMPARATOR;
			break;
		case 6:
			comparator = NEWEST_ACTIVE_THREAD_COMPARATOR;
			break;
		case 7:
			comparator = OLDEST_ACTIVE_THREAD_COMPARATOR;
			break;
		case 8:
			comparator = MOST_ACTIVE_THREAD_COMPARATOR;
			break;
		case 9:
			comparator = LEAST_ACTIVE_THREAD_COMPARATOR;
			break;
		case 10:
			comparator = EARLIEST_DUE_DATE_COMPARATOR;
			break;
		case 11:
			comparator = LATEST_DUE_DATE_COMPARATOR;
			break;
		case 12:
			comparator = EARLIEST_START_DATE_COMPARATOR;
			break;
		case 13:
			comparator = LATEST_START_DATE_COMPARATOR;
			break;
		case 14:
			comparator = EARLIEST_COMPLETION_DATE_COMPARATOR;
			break;
		case 15:
			comparator = LATEST_COMPLETION_DATE_COMPARATOR;
			break;
		case 23:
			comparator = OLDEST_LAST_VERSION_COMPARATOR;
			break;
		case 24:
			comparator = NEWEST_LAST_VERSION_COMPARATOR;
			break;
		default:
			comparator = null;
		}

		return comparator;
	}

	private static final Comparator<Entry> getUnifiedSearchScoreOrderComparator(UnifiedSearchSource<Entry> searchSource, GetProperty sourceQueryProps) {
		// The "entries_type" query property takes precedence; the source name is used only when
		// the property is absent.
		final String entriesType = SimpleProperties.loadString(sourceQueryProps, "entries_type", searchSource.getName());
		// A switch on a String throws NullPointerException if entriesType is null.
		switch (entriesType) {
		// Tasks, milestones and goals all share the project-management comparator.
		case "tasks":
			return HIGHEST_UNIFIED_SEARCH_PM_RESULT_SCORE_FIRST;
		case "milestones":
			return HIGHEST_UNIFIED_SEARCH_PM_RESULT_SCORE_FIRST;
		case "goals":
			return HIGHEST_UNIFIED_SEARCH_PM_RESULT_SCORE_FIRST;
		case "events":
			return HIGHEST_UNIFIED_SEARCH_EVENT_RESULT_SCORE_FIRST;
		default:
			// Any other type, including an unrecognised one, ranks by score and then newest first.
			return HIGHEST_UNIFIED_SEARCH_NORMAL_RESULT_SCORE_FIRST;
		}
	}

	// ---------------------------------------------------------------------------------------------- New iterator for old iterator

	private static final EntryIterator reverse(EntryIterator iter, int newSortOrder) {
		// An exhausted or empty input is not drained; it is handed to the helper that reports the
		// new sort order.
		if (iter.hasNext()) {
			ArrayList<Entry> all = readAll(iter);
			Collections.reverse(all);
			return new CollectionEntryIterator(all, newSortOrder);
		}
		return getEmptyIteratorWithReportedSortOrder(iter, newSortOrder);
	}

	private static final EntryIterator sortRandom(EntryIterator iter) {
		if (iter.hasNext()) {
			ArrayList<Entry> all = readAll(iter);
			Collections.shuffle(all);
			// Tagged 4 so that a later request for random order returns this shuffled iterator
			// without shuffling again.
			return new CollectionEntryIterator(all, 4);
		}
		return getEmptyIteratorWithReportedSortOrder(iter, 4);
	}

	private static final EntryIterator sortCustom(EntryIterator iter, Comparator<? super Entry> comparator) {
		// The result is tagged 101 even though that code does not say which comparator was used.
		return sort(iter, comparator, 101);
	}

	// ---------------------------------------------------------------------------------------------- Utility

	private static final ArrayList<Entry> readAll(EntryIterator iter) {
		// Consumes every remaining element, leaving the iterator exhausted.
		ArrayList<Entry> ret = new ArrayList<Entry>();
		CollectionsUtil.addFromIterator(iter, ret);
		return ret;
	}

	/**
	 * Wraps an extractor so compareDates can be used as a Comparator and chained with
	 * thenComparing.
	 */
	private static class EntryDateComparator implements Comparator<Entry> {
		private final Function<? super Entry, ? extends Date> extractor;

		public EntryDateComparator(Function<? super Entry, ? extends Date> extractor) {
			this.extractor = extractor;
		}

		@Override
		public final int compare(Entry a, Entry b) {
			return compareDates(a, b, extractor);
		}
	}

	/**
	 * Same wrapper for UTCDisplayDate extractors, which go through compareUTCDisplayDates and put
	 * nulls last.
	 */
	private static class EntryUTCDisplayDateComparator implements Comparator<Entry> {
		private final Function<? super Entry, ? extends UTCDisplayDate> extractor;

		public EntryUTCDisplayDateComparator(Function<? super Entry, ? extends UTCDisplayDate> extractor) {
			this.extractor = extractor;
		}

		@Override
		public final int compare(Entry a, Entry b) {
			return compareUTCDisplayDates(a, b, extractor);
		}
	}

	private static final Comparator<Entry> comparingDates(Function<? super Entry, ? extends Date> extractor) {
		return new EntryDateComparator(extractor);
	}

	private static final Comparator<Entry> comparingUTCDisplayDates(Function<? super Entry, ? extends UTCDisplayDate> extractor) {
		return new EntryUTCDisplayDateComparator(extractor);
	}

	//TODO: Does this need to get optimized to store the information with the entry as did the compareDates function?
	private static final Date getEarliestThreadActivityDate(Entry entry) {
		if(entry.hasThreadActivity()) {
			// The first element of the thread activity is taken as its earliest item, and the last
			// element as its latest.
			return entry.getThreadActivity().getFirst().getDate();
		} else {
			return entry.getDate();
		}
	}

	//TODO: Does this need to get optimized to store the information with the entry as did the compareDates function?
	private static final Date getLatestThreadActivityDate(Entry entry) {
		if(entry.hasThreadActivity()) {
			return Iterables.getLast(entry.getThreadActivity()).getDate();
		} else {
			return entry.getDate();
		}
	}

	//TODO: Does this need to get optimized to store the information with the entry as did the compareDates function?
	static final int getThreadSize(final Entry e) {
		// Counts items on every comparison, so a sort repeats this work many times for the same
		// entry.
		return e.getThreadActivity().size();
	}

	/**
	 * Compares by display date; entries without a date sort last.
	 * Each non-null date is recorded as the entry's sort date.
	 */
    private static final int compareUTCDisplayDates(final Entry a, final Entry b, final Function<? super Entry, ? extends UTCDisplayDate> entry2standardDate) {
        final UTCDisplayDate adate = entry2standardDate.apply(a);
		final UTCDisplayDate bdate = entry2standardDate.apply(b);

        if (adate == null) {
            if (bdate == null) {
            	return 0;
            }
            // Only the non-null side is recorded; an entry without a date keeps whatever sort date
            // it had before.
            b.setSortDate(bdate.getAdjustedDate());
            return 1;
        }
        a.setSortDate(adate.getAdjustedDate());
        if (bdate == null) {
        	return -1;
        }
        b.setSortDate(bdate.getAdjustedDate());

        // Order comes from UTCDisplayDate.compareTo, not from the adjusted dates stored as sort
        // dates.
        return adate.compareTo(bdate);
    }
	


	// Entries without a date sort first; each non-null date is recorded as the entry's sort date.
	private static final int compareDates(Entry a, Entry b, Function<? super Entry, ? extends Date> entry2date) {
		// Example: a has no date and b has one, so the result is -1 and a is placed before b; only
		// b gets a sort date.
		final Date adate = entry2date.apply(a);
		final Date bdate = entry2date.apply(b);

		if (adate == null) {
			if (bdate == null) {
				return 0;
			} else {
				b.setSortDate(bdate);
				return -1;
			}
		}
		a.setSortDate(adate);

		if (bdate == null) {
			return 1;
		}
		b.setSortDate(bdate);

		// Equal dates return 0, so chained comparators decide the tie.
		return adate.compareTo(bdate);
	}

	// ---------------------------------------------------------------------------------------------- Goal/Milestone selection sort order

	public static final Comparator<Entry> GOAL_OR_MILESTONE_SUGGESTION_ORDER
		= Comparator.comparing((Entry e) -> e.getContainingProject().getDisplayName(), String.CASE_INSENSITIVE_ORDER)
					.thenComparing(Entry::getTitle, String.CASE_INSENSITIVE_ORDER);

	/**
	 * @return	A Comparator for PM goal/milestone suggestions.
	 * <br>
	 * Entries in currentProject come first, if currentProject is given.
	 * All other goal/milestones follow alphabetically by project name, then alphabetically by their own title.
	 */
	public static final Comparator<Entry> getGoalOrMilestonesSuggestionOrder(Project currentProject) {
		// With no current project, the order is just project display name, then title, both
		// ignoring case.
		if(currentProject == null) {
			return GOAL_OR_MILESTONE_SUGGESTION_ORDER;
		} else {
			// Negating Boolean.compare puts true first, so entries whose containing project equals
			// currentProject come before all others; e.g. with project "Beta" current, a Beta goal
			// precedes an Alpha goal.
			return Comparator.comparing((Entry e) -> currentProject.equals(e.getContainingProject()), (a, b) -> -Boolean.compare(a, b))
					 		 .thenComparing(GOAL_OR_MILESTONE_SUGGESTION_ORDER);
		}
	}

}
