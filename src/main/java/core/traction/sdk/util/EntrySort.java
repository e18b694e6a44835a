/*
 * Supplies entry comparators and a dispatcher that re-orders an EntryIterator by an integer sort
 * code. getSortedIterator drains the source iterator into a list through readAll. It then orders
 * that list with one of the shared comparator constants, or shuffles it, and wraps the result in a
 * CollectionEntryIterator given the code used. Several comparators break ties by calling other
 * constants, so title, date and thread comparisons chain together. The date-based comparators also
 * write the date they compared onto each entry through AbstractEntry.setSortDate, so every entry
 * passed to them must be an AbstractEntry.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.AscendingDescendingComparator;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.AbstractEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public final class EntrySort {

	private EntrySort() {}
	
	public static final Comparator<Entry> ASCENDING_ALPHABETIC_COMPARATOR = new EntryTitleComparator(true);

	public static final Comparator<Entry> DESCENDING_ALPHABETIC_COMPARATOR = new EntryTitleComparator(false);

	public static final Comparator<Entry> NEWEST_FIRST_COMPARATOR = new EntryDateComparator(false);

	public static final Comparator<Entry> OLDEST_FIRST_COMPARATOR = new EntryDateComparator(true);

	public static final Comparator<Entry> NEWEST_ACTIVE_THREAD_COMPARATOR = new ThreadActivityDateComparator(false);

	public static final Comparator<Entry> OLDEST_ACTIVE_THREAD_COMPARATOR = new ThreadActivityDateComparator(true);

	public static final Comparator<Entry> MOST_ACTIVE_THREAD_COMPARATOR = new ThreadSizeComparator(false);

	public static final Comparator<Entry> LEAST_ACTIVE_THREAD_COMPARATOR = new ThreadSizeComparator(true);

	// Note that due dates get a preference to being non-null		
	public static final Comparator<Entry> LATEST_DUE_DATE_COMPARATOR = new EntryDueDateComparator(false);
		
	// Note that due dates get a preference to being non-null		
	public static final Comparator<Entry> EARLIEST_DUE_DATE_COMPARATOR = new EntryDueDateComparator(true);
		
	/*
		Re-sorts the entries by the given sort code; unknown codes, and a sort
		equal to the default sorting, return the iterator unchanged.
	*/
	public static final EntryIterator getSortedIterator(EntryIterator wrap, int sort, int defaultSorting) {
		// Returning here skips reading the iterator at all, so the caller gets back the same
		// unconsumed iterator.
		if (defaultSorting == sort)
			return wrap;
		
		EntryIterator ret;
		
		switch (sort) {
			case 1 :
			case 21 : {
				ArrayList<Entry> sorted = readAll(wrap);
				// For codes 1 and 21, a default of 2 or 22 means the drained list is reversed
				// rather than re-sorted; those are the codes this method sorts with
				// NEWEST_FIRST_COMPARATOR. Any other default sorts the list oldest first.
				if ((defaultSorting == 2) || (defaultSorting == 22))
					Collections.reverse(sorted);
				else
					Collections.sort(sorted, OLDEST_FIRST_COMPARATOR);
				// Codes 1 and 21 both pass 1 here, and codes 2 and 22 below both pass 2.
				ret = new CollectionEntryIterator(sorted, 1);
				break;
			}
			case 2 :
			case 22 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, NEWEST_FIRST_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 2);
				break;
			}
			case 3 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, EntrySort.ASCENDING_ALPHABETIC_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 3);
				break;
			}
			case 5 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, EntrySort.DESCENDING_ALPHABETIC_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 5);
				break;
			}
			case 4 : {
				ArrayList<Entry> sorted = readAll(wrap);
				// The order comes from Collections' default random source, so it can differ
				// between calls.
				Collections.shuffle(sorted);
				ret = new CollectionEntryIterator(sorted, 4);
				break;
			}
			case 6 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, NEWEST_ACTIVE_THREAD_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 6);
				break;
			}
			case 7 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, OLDEST_ACTIVE_THREAD_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 7);
				break;
			}
			case 8 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, MOST_ACTIVE_THREAD_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 8);
				break;
			}
			case 9 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, LEAST_ACTIVE_THREAD_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 9);
				break;
			}
			case 10 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, EARLIEST_DUE_DATE_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 10);
				break;
			}
			case 11 : {
				ArrayList<Entry> sorted = readAll(wrap);
				Collections.sort(sorted, LATEST_DUE_DATE_COMPARATOR);
				ret = new CollectionEntryIterator(sorted, 11);
				break;
			}
			// Unknown codes leave the iterator untouched and unread.
			default: 
				ret = wrap;
		}
		return ret;
	}

	/**
	 * Drains the iterator into a new list, because every re-ordering branch needs all entries in
	 * memory before it can order them.
	 */
	private static final ArrayList<Entry> readAll(EntryIterator iter) {
		ArrayList<Entry> ret = new ArrayList<Entry>();
		CollectionsUtil.addFromIterator(iter, ret);
		return ret;
	}

	private static class EntryTitleComparator extends AscendingDescendingComparator<Entry> {

		public EntryTitleComparator(boolean ascending) {
			super(ascending);
		}

		/**
		 * Titles are compared ignoring case, and the direction is applied only when titles differ.
		 * Equal titles fall through to OLDEST_FIRST_COMPARATOR without scaling by mode, so ties
		 * come out oldest first in both directions.
		 */
		public final int compare(Entry a, Entry b) {
			int ret = 0;
			try {
				ret = String.CASE_INSENSITIVE_ORDER.compare(a.getTitle(), b.getTitle());
				if (0 == ret) 
					ret = EntrySort.OLDEST_FIRST_COMPARATOR.compare(a, b);
				else
					ret *= mode;
			} catch (Exception ioe) {
				// entries that cannot be compared are treated as equal
			}
			return ret;		
	    }
	};

	private static class EntryDateComparator extends AscendingDescendingComparator<Entry> {

		public EntryDateComparator(boolean ascending) {
			super(ascending);
		}

		/**
		 * The cast to AbstractEntry throws ClassCastException for any other Entry type, and ad
		 * must be non-null for compareTo.
		 */
		public final int compare(Entry a, Entry b) {
			Date ad = a.getDate();
			Date bd = b.getDate();

			((AbstractEntry)a).setSortDate(ad);
			((AbstractEntry)b).setSortDate(bd);

			return mode * ad.compareTo(bd);
	    }
	};

	private static class ThreadActivityDateComparator extends AscendingDescendingComparator<Entry> {

		public ThreadActivityDateComparator(boolean ascending) {
			super(ascending);
		}

		public final int compare(Entry a, Entry b) {
			Date ad;
			Date bd;
			
			if (a.hasThreadActivity()) {
				List<Entry> thread = a.getThreadActivity();
				// Ascending reads the first element of the thread list and descending the last;
				// for a thread of three entries, descending reads index 2. An entry without
				// activity falls back to its own date.
				ad = thread.get(isAscending() ? 0 : thread.size() - 1).getDate();
			} else {
				ad = a.getDate();
			}
			
			if (b.hasThreadActivity()) {
				List<Entry> thread = b.getThreadActivity();
				bd = thread.get(isAscending() ? 0 : thread.size() - 1).getDate();
			} else {
				bd = b.getDate();
			}
		
			((AbstractEntry)a).setSortDate(ad);
			((AbstractEntry)b).setSortDate(bd);
		
			return mode * ad.compareTo(bd);
	    }
	};

	private static class ThreadSizeComparator extends AscendingDescendingComparator<Entry> {

		public ThreadSizeComparator(boolean ascending) {
			super(ascending);
		}

		public final int compare(Entry a, Entry b) {
			int as = threadSize(a);
			int bs = threadSize(b);
			int ret;
			
			// Equal sizes fall back to NEWEST_ACTIVE_THREAD_COMPARATOR whatever the direction,
			// including two entries with no activity (size 0 each). For sizes 2 and 5 the base
			// result is -1, which mode then scales.
			if (as == bs)
				ret = EntrySort.NEWEST_ACTIVE_THREAD_COMPARATOR.compare(a, b);
			else
				ret = mode * (as < bs ? -1 : 1);
			
			return ret;
	    }
		
		/**
		 * An entry without thread activity counts as size 0.
		 */
		protected static final int threadSize(Entry e) {
			if (e.hasThreadActivity()) {
				return e.getThreadActivity().size();
			}
			return 0;
		}
	};

	private static class EntryDueDateComparator extends AscendingDescendingComparator<Entry> {

		public EntryDueDateComparator(boolean ascending) {
			super(ascending);
		}

		public final int compare(Entry a, Entry b) {
			boolean aComplete = a.isComplete();
			boolean bComplete = b.isComplete();
			
			// Completion is decided before any due date is read. When exactly one entry is
			// complete, the result is aFirst when only b is complete and bFirst when only a is.
			if (aComplete) {
				if (!bComplete) {
					return bFirst();
				}
			} else {
				if (bComplete) {
					return aFirst();
				}
			}					

			Date ad = a.getDueDate() == null ? null : a.getDueDate().getDate();
			Date bd = b.getDueDate() == null ? null : b.getDueDate().getDate();
			
			((AbstractEntry)a).setSortDate(ad);
			((AbstractEntry)b).setSortDate(bd);

			// When both dates are missing, entries are ordered by ascending title. Otherwise the
			// entry that has a date wins through aFirst or bFirst, whatever the direction.
			if (null == ad) {
				if (null == bd) {
					return ASCENDING_ALPHABETIC_COMPARATOR.compare(a, b);
				}
				return bFirst();
			} else if (null == bd)
				return aFirst();

			// Equal due dates also fall back to ascending title order, whatever the direction of
			// this comparator.
			if (0 == (mode * ad.compareTo(bd))) {
				return ASCENDING_ALPHABETIC_COMPARATOR.compare(a, b);
			} else {
				return mode * ad.compareTo(bd);
			}
	    }
	};
}
