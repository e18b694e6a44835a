/*
 * Builds the fqid predicates that decide which raw results a query keeps. A private predicate
 * class tests the entry type that is encoded in an fqid against an allowed set. Fixed type filters
 * exist for label, updated and active-thread queries. The other factory methods join read, erased
 * and hidden-in-mode filters from EntryFilters with and(). Chronological and meta queries reuse
 * the normal-query filter. Updated queries use the exact variants of the erased and hidden
 * filters.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Set;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;

public final class TsiDbEntryFilters {
	
	/**
	 * Entry type codes that a label query accepts, checked against entry.getEntryType(fqid).
	 */
	private static final Set<Integer> ALLOWED_ENTRY_TYPES_FOR_LABEL_QUERY = ImmutableSet.of(
			4,
			1,
			2,
			3,
			5,
			0,
			-3
	);
	
	private static final Set<Integer> ALLOWED_ENTRY_TYPES_FOR_ACTIVE_THREADS_QUERY = ImmutableSet.of(
			0,
			-3,
			151,
			150,
			5
	);
	
	/**
	 * Static fields initialise in the order they are written, so these must stay below the sets
	 * they read; if moved above, they would be built from null sets.
	 */
	public static final FqidPredicate ENTRY_TYPE_FILTER_FOR_LABEL_QUERY = getRequestedEntryTypesFilter(ALLOWED_ENTRY_TYPES_FOR_LABEL_QUERY);
	/**
	 * Updated queries accept just the single entry type 1.
	 */
	public static final FqidPredicate ENTRY_TYPE_FILTER_FOR_UPDATED_QUERY = getRequestedEntryTypesFilter(ImmutableSet.of(1));
	public static final FqidPredicate ENTRY_TYPE_FILTER_FOR_ACTIVE_THREADS_QUERY = getRequestedEntryTypesFilter(ALLOWED_ENTRY_TYPES_FOR_ACTIVE_THREADS_QUERY);
	
	private static final class TsiDbRequestedEntryTypesFilter extends FqidPredicate {
		
		private final Set<Integer> requestedTypes;
		
		private TsiDbRequestedEntryTypesFilter(Set<Integer> requestedTypes) {
			this.requestedTypes = requestedTypes;
		}
		
		@Override
		public final String toString() {
			// Lists the allowed types by their Entry.Type names, separated by commas.
			return "requested entry types:[" + StringUtil.join(Iterables.transform(requestedTypes, Entry.Type::toName), ',') + "]";
		}
		
		@Override
		public final boolean test(long fqid) {
			if (requestedTypes.contains(entry.getEntryType(fqid))) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	
	/**
	 * The read filter always runs first, and its permission check is made only when the flag asks
	 * for it; the result is then narrowed to the allowed label-query types.
	 */
	public static final FqidPredicate getFilterForLabelQuery(TsiDbJournalInfo journalInfo, JournalRequest_ jreq, boolean requireReadPermissionCheck) {
		return EntryFilters.getReadFilterForLabelQuery(journalInfo, jreq, requireReadPermissionCheck).and(ENTRY_TYPE_FILTER_FOR_LABEL_QUERY);
	}
	
	public static final FqidPredicate getBasicFilterForChronQuery(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
		return getBasicFilterForNormalQuery(journalInfo, jreq);
	}
	
	public static final FqidPredicate getBasicFilterForMetaQuery(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
		return getBasicFilterForNormalQuery(journalInfo, jreq);
	}
	
	/**
	 * An entry passes only if it passes both the erased filter and the hidden-and-visible-in-mode
	 * filter for this journal and request.
	 */
	public static final FqidPredicate getBasicFilterForNormalQuery(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
		return EntryFilters.getErasedFilter(journalInfo, jreq).and(EntryFilters.getHiddenAndVisibleInModeFilter(journalInfo, jreq));
	}
	
	/**
	 * Same as the normal-query filter, but built from the exact erased and hidden filters.
	 */
	public static final FqidPredicate getBasicFilterForUpdatedQuery(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
		return EntryFilters.getExactErasedFilter(journalInfo, jreq).and(EntryFilters.getExactHiddenAndVisibleInModeFilter(journalInfo, jreq));
	}
	
	public static final FqidPredicate getRequestedEntryTypesFilter(Set<Integer> requestedTypes) {
		return new TsiDbRequestedEntryTypesFilter(requestedTypes);
	}
	
}
