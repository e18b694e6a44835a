package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractJournal;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.FqidPredicate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.TsiDbMeters;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbAtomUtil;
import tsi.atom.TsiDbLabelName;
import tsi.meta;
import tsi.meta_entry;

/**
 * To get information that the labeling of entries has changed we create a
 * meta added/removed request and defer to that logic.
 */
public final class TsiDbLabelsChangedRequest extends AbstractTsiDbEntriesRequest<TsiDbLabelsChangedEntryResult> {

  /**
   * One result per entry/item pair from the added/removed query; fqItemId packs the entry fqid
   * with the item id in its low 16 bits.
   */
  private final class SimpleResult implements TsiDbLabelsChangedEntryResult {

    private final meta_entry metaEntry;
    private final long fqItemId;

    private SimpleResult(meta_entry metaEntry, long fqItemId) {
      super();
      this.metaEntry = metaEntry;
      this.fqItemId = fqItemId;
    }

    @Override
    public final String toString() {
      // Hex form of the packed id, e.g. fqid 0x2A with item 3 prints "2a0003".
      return Long.toString(fqItemId, 16);
    }

    @Override
    public final long getFqid() {
      return getFqidIdFromFqItemId(fqItemId);
    }

    @Override
    public final meta_entry getMetaEntry() {
      return metaEntry;
    }

    @Override
    public final TsiDbLabelsChangedRequest getLabelsChangedRequest() {
      return TsiDbLabelsChangedRequest.this;
    }

  }

  /**
   * Inverse of getFqItemIdFromFqidAndItemId: drops the low 16 item bits, so 0x2A0003 gives 0x2A.
   */
  public static final long getFqidIdFromFqItemId(long fqItemId) {
    return fqItemId >> 16;
  }

  /**
   * The OR assumes itemId fits in 16 bits and is non-negative; a larger or negative itemId would
   * overwrite fqid bits. Example: fqid 0x2A, item 3 gives 0x2A0003.
   */
  public static final long getFqItemIdFromFqidAndItemId(long fqid, int itemId) {
    return (fqid << 16) | itemId;
  }

  private static final Integer UNC = 0;

  // status codes for a label change; statuses above 100 map to the "parent" / transitive codes
  private static final Integer ADD(int status) {
    return (status > 100) ? 101 : 1;
  }

  private static final Integer REM(int status) {
    return (status > 100) ? 1001 : 11;
  }

  private final meta.AddedRemovedRequest req;
  private final meta.AddedRemovedResults results;
  private final Set<Long> requestedLabelNameIds;

  /**
   * @return null if there are no filtered label names
   */
  public static final TsiDbLabelsChangedRequest createInstance(
      TsiDbJournalInfo journalInfo, JournalRequest_ jreq,
      AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filteredLabelNames,
      int labelStatusCode) {
    // Returning null lets callers skip the query entirely when no label names pass the filter.
    if (filteredLabelNames.isEmpty()) {
      return null;
    }
    final SortOrder sortOrder = SortOrder.forSdkSortOrder(jreq);
    final FqidPredicate fqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(journalInfo, jreq,
        filteredLabelNames.checkReadPermissionOfLabeledEntryIteratorResults());

    final meta.AddedRemovedRequest req = meta.getAddedRemovedRequest(jreq, filteredLabelNames.getLabelNames(),
        labelStatusCode, fqidFilter);

    Debug.explain.println("TsiDbLabelsChangedRequest: using ", req);

    final meta.AddedRemovedResults results;
    {
      // The meter is ended in finally so the timing is recorded even when getResults throws.
      final long termMeterStart = TsiDbMeters.queryMainLabelsChanged.start();
      try {
        results = req.getResults(getAddedRemovedSortOrder(sortOrder));
      } finally {
        TsiDbMeters.queryMainLabelsChanged.end(termMeterStart);
      }
    }

    return new TsiDbLabelsChangedRequest(
        journalInfo, jreq, fqidFilter, sortOrder, TsiDbEntriesRequest.getTotalMaxUpperBound(jreq), req, results);
  }

  private static final meta.AddedRemovedSortOrder getAddedRemovedSortOrder(SortOrder sortOrder) {
    return sortOrder.shouldUseDescendingIfSortingChronologically()
        ? meta.AddedRemovedSortOrder.DESCENDING
        : meta.AddedRemovedSortOrder.ASCENDING;
  }

  private TsiDbLabelsChangedRequest(TsiDbJournalInfo journalInfo,
      JournalRequest_ jreq,
      FqidPredicate fqidFilter,
      SortOrder sortOrder,
      int maxTotalResults,
      meta.AddedRemovedRequest req,
      meta.AddedRemovedResults results) {

    super(journalInfo, jreq, jreq,
        fqidFilter,
        req.getMetaRequest().getDateRange(),
        EntryMapping.createDefaultInstance(jreq), sortOrder, maxTotalResults);

    this.req = req;
    this.results = results;
    // Held as an immutable set so each status call can copy it without affecting other calls.
    this.requestedLabelNameIds = ImmutableSet.copyOf(
        TsiDbAtomUtil.fullSizeNativeCategoryIds(req.getLabelNames()).iterator());
  }

  @Override
  public final String toString() {
    return "Labels Changed:{"
      + req.getLabelNames()
      + " " + Label.Status.code2status(req.getLabelStatus())
      + " " + dateRange.toSdkString() + "}";
  }

  /**
   * For a {@link Entry_.Item_}, return an ordered list (consistent
   * with the input label name id list), of integers representing
   * the status of each label in this request.
   * <p>
   * Possible values are:
   * <pre>
   * 0 - no change
   * 1 - new label applied
   * 11 - label removed
   * 101 - new label added as "parent" or transitive label
   * 1001 - label removed as "parent" or transitive label
   * </pre>
   *
   * @param labelNameIds A list of label name identifiers to receive the final list (removed labels are added to the list)
   */
  public final List<Integer> includeRequestedCategoriesAndDetermineStatuses(Entry_.Item_ item,
      List<Long> labelNameIds) {

    final Long fqItemId = getFqItemIdFromFqidAndItemId(item.getTractionId().getFqid(), item.getId());

    final List<Integer> stati = new ArrayList<>();

    // Insertion-ordered copy: removing matched ids leaves the requested labels absent from the
    // item, in request order, for the removal pass.
    final Set<Long> requestedLabelNameIdsCopy = new LinkedHashSet<>(requestedLabelNameIds);

    // add change for labels present

    for (Long itemNid : labelNameIds) {
      // Each requested id is consumed at most once, so a duplicate id in labelNameIds gets UNC the
      // second time.
      if (requestedLabelNameIdsCopy.remove(itemNid)) {
        // A change on a label the item still has counts as an addition.
        final boolean hasLabelChanged = results.labelChangeInEntry(fqItemId, itemNid.intValue());
        if (hasLabelChanged) {
          stati.add(ADD(req.getLabelStatus()));
        } else {
          stati.add(UNC);
        }
      } else {
        stati.add(UNC); // whatever it was (it wasn't a match)
      }
      // note: we do not add the label back into the list (because it is already present!)
    }

    // for deleted labels, we need to add them back into the label set
    for (Long itemNid : requestedLabelNameIdsCopy) {
      // labelNameIds is mutated here, so stati stays index-aligned with it: each appended id gets
      // exactly one REM status.
      if (!labelNameIds.contains(itemNid)) {
        if (results.labelChangeInEntry(fqItemId, itemNid.intValue())) {
          labelNameIds.add(itemNid);
          stati.add(REM(req.getLabelStatus()));
        }
      }
    }

    return stati;
  }

  public final int getLabelStatus() {
    return req.getLabelStatus();
  }

  @Override
  public final EntryResultIterator<TsiDbLabelsChangedEntryResult> getResults() {
    return new SimpleEntryResultIterator<>(getRawResultsIterable(),
        this.jreq,
        this.jreq.getFocusRange(),
        this.results.getSortOrder().getSdkSortOrder(),
        this.jreq.getMinResults(), this.results.getUpperSizeBound(), this.results::getCoveredDateRange);
  }

  @Override
  public final RawResultSet getSearchResults() {
    throw new UnsupportedOperationException();
  }

  public final Set<TsiDbLabelName> getLabelNames() {
    return req.getLabelNames();
  }

  private final Iterable<TsiDbLabelsChangedEntryResult> getRawResultsIterable() {
    // Each iteration calls getRawResultsIterator again, which rewraps results.getResults() rather
    // than reusing one iterator.
    return this::getRawResultsIterator;
  }

  private final Iterator<TsiDbLabelsChangedEntryResult> getRawResultsIterator() {
    return Iterators.transform(results.getResults(), this::createSimpleResult);
  }

  private final TsiDbLabelsChangedRequest.SimpleResult createSimpleResult(Map.Entry<meta_entry, Long> resultData) {
    return new SimpleResult(resultData.getKey(), resultData.getValue().longValue());
  }

}
