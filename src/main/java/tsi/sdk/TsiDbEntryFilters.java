package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.util.StringUtil;

import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Set;

import tsi.admin.TsiDbJournalInfo;
import tsi.entry;

/**
 * Collection of TSI functions for entry list filtering.
 */
public final class TsiDbEntryFilters {

	/**
	 * Entry type codes are used as given; their meaning comes from Entry.Type.
	 */
	private static final Set<Integer> ALLOWED_ENTRY_TYPES_FOR_LABEL_QUERY;
	private static final Set<Integer> ALLOWED_ENTRY_TYPES_FOR_ACTIVE_THREADS_QUERY;

	static {

		// Initialized before the shared filters below, which are static fields declared later;
		// Java runs static initializers in textual order, so moving these blocks below those
		// fields would pass null sets.
		ALLOWED_ENTRY_TYPES_FOR_LABEL_QUERY = ImmutableSet.of(4, 1, 2, 3, 5, 0, -3);

	}

	/**
	 * Entry types that are eligible to be active threads.
	 */
	static {


		ALLOWED_ENTRY_TYPES_FOR_ACTIVE_THREADS_QUERY = ImmutableSet.of(0, -3, 151, 150, 5);

	}


	/**
	 * Matches an fqid only when its entry type is in the given set; the set is held by reference,
	 * so it must not change after construction.
	 */
	private static final class TsiDbRequestedEntryTypesFilter extends FqidPredicate {

		private final Set<Integer> requestedTypes;

		private TsiDbRequestedEntryTypesFilter(final Set<Integer> requestedTypes) {
			this.requestedTypes = requestedTypes;
		}

		@Override
		public final String toString() {
			return "requested entry types:[" + StringUtil.join(requestedTypes.stream().map(Entry.Type::toName).iterator(), ',') + "]";
		}

		@Override
		public final boolean test(final long fqid) {
			if (requestedTypes.contains(entry.getEntryType(fqid))) {
				return true;
			}
			return false;
		}
	}


	// ============================================================
	// generic stateless functions
	// ============================================================

	/**
	 * Read filter for label queries, restricted to the entry types allowed for label queries.
	 */
	public static final FqidPredicate getFilterForLabelQuery(final TsiDbJournalInfo journalInfo, final JournalRequest_ only,
			final boolean requireReadPermissionCheck) {
		// The label entry-type filter is applied after the read filter in the same conjunction.
		return EntryFilters.getReadFilterForLabelQuery(journalInfo, only, requireReadPermissionCheck).and(ENTRY_TYPE_FILTER_FOR_LABEL_QUERY);
	}

	/**
	 * Basic filter for chron queries; same as for normal queries.
	 */
	public static final FqidPredicate getBasicFilterForChronQuery(final TsiDbJournalInfo journalInfo, final JournalRequest_ only) {
		return getBasicFilterForNormalQuery(journalInfo, only);
	}


	/**
	 * Basic filter for meta queries; same as for normal queries.
	 */
	public static final FqidPredicate getBasicFilterForMetaQuery(final TsiDbJournalInfo journalInfo, final JournalRequest_ only) {
		return getBasicFilterForNormalQuery(journalInfo, only);
	}


	/**
	 * Basic filter for normal queries: erased, hidden and visible-in-mode filtering.
	 */
	public static final FqidPredicate getBasicFilterForNormalQuery(final TsiDbJournalInfo journalInfo, final JournalRequest_ only) {
		return EntryFilters.getErasedFilter(journalInfo, only)
				.and(EntryFilters.getHiddenAndVisibleInModeFilter(journalInfo, only));
	}

	/**
	 * Basic filter for updated queries, using the exact erased and hidden filters.
	 */
	public static final FqidPredicate getBasicFilterForUpdatedQuery(final TsiDbJournalInfo journalInfo,
			final JournalRequest_ only) {
		return EntryFilters.getExactErasedFilter(journalInfo, only)
				.and(EntryFilters.getExactHiddenAndVisibleInModeFilter(journalInfo, only));
	}


	/**
	 * Filter to ensure that entries are of one of the requested entry types.
	 */
	public static final FqidPredicate getRequestedEntryTypesFilter(final Set<Integer> requestedTypes) {
		return new TsiDbRequestedEntryTypesFilter(requestedTypes);
	}


	// ============================================================
	// reusable or shared entry type filters (do not change this state, it may be in use!)
	// ============================================================


	/**
	 * Shared filter instance for use when making {@code getFilterForLabelQuery()} calls in label queries.
	 */
	public static final FqidPredicate ENTRY_TYPE_FILTER_FOR_LABEL_QUERY = getRequestedEntryTypesFilter(ALLOWED_ENTRY_TYPES_FOR_LABEL_QUERY);

	/**
	 * Shared filter instance for use when making {@code getRequestedEntryTypesFilter()} calls in updated
	 * queries.
	 */
	public static final FqidPredicate ENTRY_TYPE_FILTER_FOR_UPDATED_QUERY = getRequestedEntryTypesFilter(ImmutableSet.of(1));


	/**
	 * Shared filter instance for use when making {@code getRequestedEntryTypesFilter()} calls in active threads
	 * queries.
	 */
	public static final FqidPredicate ENTRY_TYPE_FILTER_FOR_ACTIVE_THREADS_QUERY = getRequestedEntryTypesFilter(ALLOWED_ENTRY_TYPES_FOR_ACTIVE_THREADS_QUERY);

}
