/*
 * Answers queries for entries whose requested labels were added or removed. createInstance builds
 * a meta.AddedRemovedRequest and runs it once, timed by a meter, and this object keeps both the
 * request and its results. getResults then iterates those results lazily, wrapping each pair of
 * meta_entry and fqItemId as a SimpleResult. An fqItemId packs an entry fqid into the upper bits
 * and an item id into the low 16 bits. includeRequestedCategoriesAndDetermineStatuses uses these
 * ids to give each label of an item a change status.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractItem;
import core.traction.sdk.LabelsQueryImpl;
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
import tsi.item;
import tsi.meta;
import tsi.meta_entry;

public final class TsiDbLabelsChangedRequest extends AbstractTsiDbEntriesRequest<TsiDbLabelsChangedEntryResult> {

    private final meta.AddedRemovedRequest req;
    private final meta.AddedRemovedResults results;

    /**
     * Full-size native category ids of the requested label names. ImmutableSet keeps insertion
     * order, and the LinkedHashSet copy preserves that order.
     */
    private final Set<Long> requestedLabelNameIds;

    private final class SimpleResult implements TsiDbLabelsChangedEntryResult {

        private final meta_entry metaEntry;
        private final long fqItemId;

        private SimpleResult(final meta_entry metaEntry, final long fqItemId) {
            this.metaEntry = metaEntry;
            this.fqItemId = fqItemId;
        }

        @Override
        public final String toString() {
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
     * Arithmetic shift that drops the item id. For example, 0x12340005 >> 16 = 0x1234.
     */
    public static final long getFqidIdFromFqItemId(final long fqItemId) {
        return fqItemId >> 16;
    }

    /**
     * For example, fqid 0x1234 with itemId 5 gives 0x12340005. The value splits back cleanly only
     * when itemId is between 0 and 65535 and fqid fits in 48 bits.
     */
    public static final long getFqItemIdFromFqidAndItemId(final long fqid, final int itemId) {
        return fqid << 16 | itemId;
    }

    /**
     * Status codes above 100 map to ADDED_PRESENT, and all others map to ADDED.
     */
    private static final Label.Status ADD(final Label.Status status) {
        if(status.getCode() > 100) {
            return Label.Status.ADDED_PRESENT;
        }
        return Label.Status.ADDED;
    }

    private static final Label.Status REM(final Label.Status status) {
        if(status.getCode() > 100) {
            return Label.Status.REMOVED_GONE;
        }
        return Label.Status.REMOVED;
    }

    /**
     * Returns null for an empty query. The added/removed lookup runs eagerly here, so the
     * constructor receives results that are already computed.
     */
    public static final TsiDbLabelsChangedRequest createInstance(final TsiDbJournalInfo journalInfo,
            final JournalRequest_ jreq, final LabelsQueryImpl<TsiDbLabelName> query) {

        if(query.isEmpty()) {
            return null;
        }

        final TsiDbEntriesRequest.SortOrder sortOrder = TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq);
        final FqidPredicate fqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(journalInfo, jreq,
                query.checkReadPermissionOfLabeledEntryIteratorResults());

        final meta.AddedRemovedRequest req = meta.getAddedRemovedRequest(jreq, query, fqidFilter);
        Debug.explain.println("TsiDbLabelsChangedRequest: using ", req);

        final meta.AddedRemovedResults results;
        try(final Resource runningTimer = TsiDbMeters.queryMainLabelsChanged.getTimer().start()) {
            results = req.getResults(getAddedRemovedSortOrder(sortOrder));
        }

        return new TsiDbLabelsChangedRequest( //
                journalInfo, jreq, fqidFilter, sortOrder, TsiDbEntriesRequest.getTotalMaxUpperBound(jreq), req, results);
    }

    /**
     * Any sort order that does not ask for descending when sorting chronologically falls back to
     * ascending.
     */
    private static final meta.AddedRemovedSortOrder getAddedRemovedSortOrder(
            final TsiDbEntriesRequest.SortOrder sortOrder) {
        if(sortOrder.shouldUseDescendingIfSortingChronologically()) {
            return meta.AddedRemovedSortOrder.DESCENDING;
        }
        return meta.AddedRemovedSortOrder.ASCENDING;
    }

    /**
     * The date range comes from the added/removed request's meta request, not from jreq. The same
     * jreq is passed as both the original and the working request.
     */
    private TsiDbLabelsChangedRequest(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq,
            final FqidPredicate fqidFilter, final TsiDbEntriesRequest.SortOrder sortOrder, final int maxTotalResults,
            final meta.AddedRemovedRequest req, final meta.AddedRemovedResults results) {

        super(journalInfo, jreq, jreq, fqidFilter, req.getMetaRequest().getDateRange(),
                EntryMapping.createDefaultInstance(jreq), sortOrder, maxTotalResults);

        this.req = req;
        this.results = results;

        this.requestedLabelNameIds = ImmutableSet.copyOf( //
                TsiDbAtomUtil.fullSizeNativeCategoryIds(req.getQuery().getRequestedLabelNames()).iterator());
    }

    @Override
    public final String toString() {
        return "Labels Changed:{" + getLabelNames() + " " + req.getStatus() + " " + super.dateRange.toSdkString() + "}";
    }

    public final LabelsQueryImpl<TsiDbLabelName> getQuery() {
        return req.getQuery();
    }

    /**
     * Returns one status per label id, in the same order as itemLabelNameIds, and may append to
     * that list, so the list must be mutable. Example: requested {A,B} and item labels [A,C],
     * where A and B changed. The result is [added, CURRENT, removed], and B is appended to the
     * item list.
     */
    public final List<Label.Status> includeRequestedCategoriesAndDetermineStatuses(final AbstractItem<item> item,
            final List<Long> itemLabelNameIds) {

        final Long fqItemId = getFqItemIdFromFqidAndItemId(item.getTractionId().getFqid(), item.getId());
        final List<Label.Status> stati = new ArrayList<>();

        // A working copy, so that the removals mark which requested ids were found without
        // touching the shared field. If an id appears twice on the item, only the first occurrence
        // gets a change status.
        final Set<Long> requestedLabelNameIdsCopy = new LinkedHashSet<>(requestedLabelNameIds);

        for(final Long itemLabelNameId : itemLabelNameIds) {
            if(requestedLabelNameIdsCopy.remove(itemLabelNameId)) {
                // this item label is one we care about; record if changed or unchanged
                if(results.labelChangeInEntry(fqItemId, itemLabelNameId.intValue())) {
                    stati.add(ADD(req.getStatus()));
                } else {
                    stati.add(Label.Status.CURRENT);
                }
            } else {
                // label not requested; change status not of interest
                stati.add(Label.Status.CURRENT);
            }
        }

        // requested labels not on the item: append them as removed if they changed
        for(final Long requestedLabelNameId : requestedLabelNameIdsCopy) {
            if(!itemLabelNameIds.contains(requestedLabelNameId)) {
                if(results.labelChangeInEntry(fqItemId, requestedLabelNameId.intValue())) {
                    // Appending the id keeps itemLabelNameIds and stati the same length and
                    // aligned by index.
                    itemLabelNameIds.add(requestedLabelNameId);
                    stati.add(REM(req.getStatus()));
                }
            }
        }

        return stati;
    }

    public final Label.Status getLabelStatus() {
        return req.getStatus();
    }

    /**
     * The sort order, size bound and covered date range all come from the precomputed results. The
     * size passed is an upper bound, not an exact count.
     */
    @Override
    public final EntryResultIterator<TsiDbLabelsChangedEntryResult> getResults() {
        return new SimpleEntryResultIterator<>(getRawResultsIterable(), jreq, jreq.getFocusRange(),
                results.getSortOrder().getSdkSortOrder(), jreq.getMinResults(), results.getUpperSizeBound(),
                results::getCoveredDateRange);
    }

    /**
     * This request type produces no raw search set, so this always throws.
     */
    @Override
    public final RawResultSet getSearchResults() {
        throw new UnsupportedOperationException();
    }

    public final Set<TsiDbLabelName> getLabelNames() {
        return req.getLabelNames();
    }

    /**
     * Each call to iterator() on the returned Iterable runs getRawResultsIterator again, which
     * calls results.getResults() afresh.
     */
    private final Iterable<TsiDbLabelsChangedEntryResult> getRawResultsIterable() {
        return this::getRawResultsIterator;
    }

    private final Iterator<TsiDbLabelsChangedEntryResult> getRawResultsIterator() {
        return Iterators.transform(results.getResults(), this::createSimpleResult);
    }

    /**
     * The map key is the meta entry and the value is the packed fqItemId.
     */
    private final SimpleResult createSimpleResult(final Map.Entry<meta_entry, Long> resultData) {
        return new SimpleResult(resultData.getKey(), resultData.getValue());
    }

}
