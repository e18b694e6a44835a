/*
 * Defines a search request over journal entries: it gives the journal info, the original and
 * modified journal requests, raw search results with their filter, and typed result iterators. The
 * nested SortOrder maps integer SDK sort codes onto a three-way order and derives a two-valued
 * meta sort order. A static helper bounds the total result count.
 */
package tsi.sdk;

import com.bralatix.sdk.CJournalRequest;

import core.traction.sdk.EntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.util.AbstractEntryPredicate;

import tsi.admin.TsiDbJournalInfo;

public interface TsiDbEntriesRequest<R extends EntryResult> {
	
	public enum SortOrder {
		
		/**
		 * The constructor flag is true for DESCENDING and NONE, so an unordered request still
		 * sorts chronologically in descending order.
		 */
		ASCENDING(false),
		DESCENDING(true),
		NONE(true);
		
		private final boolean useDescendingIfSortingChronologically;
		
		private SortOrder(boolean useDescendingIfSortingChronologically) {
			this.useDescendingIfSortingChronologically = useDescendingIfSortingChronologically;
		}
		
		public static final SortOrder forSdkSortOrder(CJournalRequest jrequest) {
			return forSdkSortOrder(jrequest.getSortOrder());
		}
		
		/**
		 * Codes outside both case groups, including 0, map to NONE. For example, 22 maps to
		 * DESCENDING, whose getMetaSortOrder gives 2.
		 */
		public static final SortOrder forSdkSortOrder(int requestedSortOrder) {
			final SortOrder order;
			switch (requestedSortOrder) {
			case 1:
			case 7:
			case 21:
			case 23:
				order = ASCENDING;
				break;
			case 2:
			case 6:
			case 22:
			case 24:
				order = DESCENDING;
				break;
			default:
				order = NONE; //not considered latest or earliest or the like -- indicates that the results may or may not be in a notable order
				break;
			}
			return order;
		}
		
		public final boolean shouldUseDescendingIfSortingChronologically() {
			return useDescendingIfSortingChronologically;
		}
		
		/**
		 * Gives 1 for ASCENDING and 2 for DESCENDING or NONE. This matches the first SDK code in
		 * each case group.
		 */
		public final int getMetaSortOrder() {
			if (shouldUseDescendingIfSortingChronologically()) {
				return 2;
			} else {
				return 1;
			}
		}
	}
	
	/**
	 * Sort orders 0 to 2 are unbounded. Every other code uses the request's suggested maximum of
	 * candidate results.
	 */
	public static int getTotalMaxUpperBound(JournalRequest_ jreq) {
		final int upperBound;
		switch (jreq.getSortOrder()) {
		case 0:
		case 1:
		case 2:
			upperBound = Integer.MAX_VALUE;
			break;
		default:
			upperBound = jreq.getSuggestedMaxCandidateResults();
			break;
		}
		return upperBound;
	}
	
	public TsiDbJournalInfo getJournalInfo();
	public JournalRequest_ getOriginalJournalRequest();
	public JournalRequest_ getModifiedJournalRequest();
	public RawResultSet getSearchResults();
	public AbstractEntryPredicate getRawResultsSearchFilter();
	public EntryResultIterator<R> getResults();
	
	/**
	 * Implementations are limited to their own project unless they override this.
	 */
	public default boolean canIncludeResultsFromAllProjects() {
		return false;
	}
	
}
