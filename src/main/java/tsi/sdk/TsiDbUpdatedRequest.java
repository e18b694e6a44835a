/*
 * Runs a chronological query whose hits are update entries, each reported against the original
 * entry it updates. createInstance returns a no-results request when the entry-type filter mode is
 * EMPTY. Otherwise it builds two filter and date-range pairs: one selects the update fqids to
 * iterate, and the other is a test the updated original must also pass. fqidIterator applies that
 * original-side test lazily to the base iterator, and createResult pairs each update with its
 * original, sorting by the update's post date. The covered date range is reported from the target
 * range, not the update range.
 */
package tsi.sdk;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Date;
import java.util.Iterator;
import java.util.function.Supplier;

import tsi.TsiDbMeters;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomFactory;
import tsi.daterange;
import tsi.journal.TsiDbMeta;

public final class TsiDbUpdatedRequest extends AbstractTsiDbChronRequest<TsiDbUpdatedEntryResult> {

  /**
   * Date range over the originals that updates point to; used only to report the covered range.
   */
  private final daterange updateTargetDateRange;
  /**
   * Test applied to an update's original fqid; updates whose original fails it are dropped.
   */
  private final FqidPredicate updateTargetFqidFilter;

  public static final TsiDbEntriesRequest<TsiDbUpdatedEntryResult> createInstance(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
    switch (getQueryHandlingModeForIndexEntryTypeFilter(jreq)) {
      case EMPTY:
        return TsiDbNoResultsRequest.createInstance(journalInfo, jreq, TsiDbUpdatedEntryResult.class);
      default:
        // The unadjusted request is kept for the filters and the mapping, while jreq is replaced
        // by the chunk-adjusted request used for the date range, sort order and result bound.
        JournalRequest_ originalJreq = jreq;
        jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbUpdatedRequest");
        EntryMapping mapping = EntryMapping.createDefaultInstance(originalJreq);
        FqidPredicate fqidFilter = getUpdateFqidFilter(journalInfo, originalJreq, mapping);
        // Tightened using the update filter, so the range fits the update entries that can
        // actually match.
        daterange dateRange = createTightDateRange(jreq, mapping, fqidFilter);
        // One normal-query base filter feeds both the target date range and the target fqid
        // filter, so the two stay consistent.
        FqidPredicate normalBaseFqidFilter = TsiDbEntryFilters.getBasicFilterForNormalQuery(journalInfo, originalJreq);
        daterange updateTargetDateRange = getUpdateTargetDateRange(journalInfo, originalJreq, mapping, normalBaseFqidFilter);
        FqidPredicate updateTargetFqidFilter = getUpdateTargetFqidFilter(journalInfo, originalJreq, normalBaseFqidFilter);
        return new TsiDbUpdatedRequest(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq), TsiDbEntriesRequest.getTotalMaxUpperBound(jreq), updateTargetFqidFilter, updateTargetDateRange);
    }
  }

  /**
   * A filter is included in the fqid iterator for filtering out update fqids
   * which are not needed.
   */
  @VisibleForTesting
  static final FqidPredicate getUpdateFqidFilter(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq, EntryMapping mapping) {
    // Update entries must pass both the updated-query entry-type filter and the basic
    // updated-query filter.
    FqidPredicate updateBaseFqidFilter
      = TsiDbEntryFilters.ENTRY_TYPE_FILTER_FOR_UPDATED_QUERY.and(TsiDbEntryFilters.getBasicFilterForUpdatedQuery(journalInfo, originalJreq));
    daterange dateRange = createTightDateRange(originalJreq, mapping, updateBaseFqidFilter);
    TsiDbEntriesRequest.SortOrder sortOrder = TsiDbEntriesRequest.SortOrder.forSdkSortOrder(originalJreq);
    // The sort direction decides whether the newest or the oldest update in the range is kept.
    FqidPredicate oneUpdateInRangeFqidFilter = EntryFilters.getNewestOrOldestUpdateInDateRangeFilter(journalInfo, originalJreq, dateRange.toSdkDateRange(), updateBaseFqidFilter, sortOrder.shouldUseDescendingIfSortingChronologically());
    return updateBaseFqidFilter.and(oneUpdateInRangeFqidFilter);
  }

  /**
   * Calculate the date range for updates made to entries previously posted in
   * the range.
   */
  public static final daterange getUpdateTargetDateRange(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq, EntryMapping mapping, FqidPredicate baseFqidFilter) {
    DateRange requestedDateRange = originalJreq.getFocusRange();
    DateRange extendedToStartOfTime;
    if (requestedDateRange.isAllTime()) {
      // TODO: Is this necessary, or will the all time range be generated correctly if journalInfo.getFirstEntryDate() is used?
      extendedToStartOfTime = requestedDateRange;
    }
    else {
      // Keeps the requested end date but starts at the journal's first entry date, so an update
      // inside the range to an entry posted before the range start still counts.
      extendedToStartOfTime = new StandardDateRange(journalInfo.getFirstEntryDate(), requestedDateRange.getEndDate());
    }
    // Tightened against the given base filter, like the other ranges in this class.
    return createTightDateRange(extendedToStartOfTime, mapping, baseFqidFilter);
  }

  /**
   * Calculate the fqid filter for updates made to entries previously posted in
   * the range.
   */
  @VisibleForTesting
  static final FqidPredicate getUpdateTargetFqidFilter(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq, FqidPredicate baseFqidFilter) {
    return baseFqidFilter.and(getRequestFilterForNormalTargets(journalInfo, originalJreq));
  }

  private final class UpdatedResult implements TsiDbUpdatedEntryResult {

    private final long originalFqid;
    private final long updateFqid;

    private UpdatedResult(long originalFqid, long updateFqid) {
      this.originalFqid = originalFqid;
      this.updateFqid = updateFqid;
    }

    @Override
    public final String toString() {
      // Formats as update id, then "=>", then original id.
      return "Updated: " + atoms().getEntryId(updateFqid) + "=>" + atoms().getEntryId(originalFqid);
    }

    @Override
    public final long getFqid() {
      // The result is identified by the original entry, while the sort date below comes from the
      // update.
      return originalFqid;
    }

    @Override
    public final long getUpdateFqid() {
      return updateFqid;
    }

    @Override
    public final Date getSortDate() {
      // Sorting uses the update's post date, not the original's.
      return meta().getPostDate(updateFqid);
    }

    private final TsiDbAtomFactory atoms() {
      return journalInfo.atoms();
    }

    private final TsiDbMeta meta() {
      return journalInfo.meta();
    }
  }

  public TsiDbUpdatedRequest(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq, JournalRequest_ jreq, FqidPredicate fqidFilter, daterange dateRange, EntryMapping mapping, TsiDbEntriesRequest.SortOrder sortOrder, int totalMaxResults, FqidPredicate updateTargetFqidFilter, daterange updateTargetDateRange) {
    super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, totalMaxResults);
    this.updateTargetFqidFilter = updateTargetFqidFilter;
    this.updateTargetDateRange = updateTargetDateRange;
  }

  @Override
  protected final String getQueryTypeName() {
    return "Updated";
  }

  @Override
  protected final Iterator<Long> fqidIterator() {
    // Guava filters lazily, so checkUpdateTarget runs only as the base iterator is consumed.
    return Iterators.filter(baseFqidIterator(), this::checkUpdateTarget);
  }

  @Override
  protected final TsiDbUpdatedEntryResult createResult(Long fqidObj) {
    long updateFqid = fqidObj;
    // The original is looked up from metadata on the update's fqid, the same lookup
    // checkUpdateTarget uses.
    return new UpdatedResult(journalInfo.meta().getOriginal(updateFqid), updateFqid);
  }

  @Override
  protected final Meter getRawResultsSetupMeter() {
    return TsiDbMeters.queryMainChronUpdatedSetup;
  }

  @Override
  protected final Meter getBaseFqidIteratorMeter() {
    return TsiDbMeters.queryMainChronUpdateNextFqid;
  }

  /**
   * Returns the date range of the update targets rather than of the updates,
   * adjusted such that the requested date range is respected.
   */
  @Override
  protected final Supplier<DateRange> getCoveredDateRangeProvider() {
    // Evaluated each time the supplier is called, not when it is created.
    return () -> getCoveredDateRange(mapping, updateTargetDateRange);
  }

  private final boolean checkUpdateTarget(Long fqidObj) {
    long updateTargetFqid = journalInfo.meta().getOriginal(fqidObj);
    // The update itself has already passed the base fqid filter; this adds the test on its
    // original.
    return updateTargetFqidFilter.test(updateTargetFqid);
  }
}
