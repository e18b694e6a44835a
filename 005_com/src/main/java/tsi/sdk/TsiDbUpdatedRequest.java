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

public final class TsiDbUpdatedRequest
        extends AbstractTsiDbChronRequest<TsiDbUpdatedEntryResult>
{
    //We know the target entry associated with the update.
    private final FqidPredicate updateTargetFqidFilter;

    //A second date range that applies to the update targets (instead of the updates).
    private final daterange updateTargetDateRange;

    public static final TsiDbEntriesRequest<TsiDbUpdatedEntryResult> createInstance(TsiDbJournalInfo journalInfo,
            JournalRequest_ jreq)
    {
        // An EMPTY handling mode returns a request that never yields results. Other modes continue
        // below.
        switch(getQueryHandlingModeForIndexEntryTypeFilter(jreq))
        {
        case EMPTY:
            return TsiDbNoResultsRequest.createInstance(journalInfo, jreq, TsiDbUpdatedEntryResult.class);
        }
        
        // Filters and the target range are built from the original request. Only the date range
        // and paging use the chunk-adjusted request.
        JournalRequest_ originalJreq = jreq;
        jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbUpdatedRequest");
        EntryMapping mapping = EntryMapping.createDefaultInstance(originalJreq);

        //The request filter for updated queries is quite complicated
        FqidPredicate fqidFilter = getUpdateFqidFilter(journalInfo, originalJreq, mapping);

        daterange dateRange = createTightDateRange(jreq, mapping, fqidFilter);

        //For the additional update target filter that is checked on return, only put standard filters.
        FqidPredicate normalBaseFqidFilter = TsiDbEntryFilters.getBasicFilterForNormalQuery(journalInfo, originalJreq);
        // Update targets are checked with the normal-query basic filter, not the updated-query
        // filter.
        daterange updateTargetDateRange = getUpdateTargetDateRange(journalInfo, originalJreq, mapping, normalBaseFqidFilter);
        FqidPredicate updateTargetFqidFilter = getUpdateTargetFqidFilter(journalInfo, originalJreq, normalBaseFqidFilter);

        return new TsiDbUpdatedRequest(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping,
                SortOrder.forSdkSortOrder(jreq), TsiDbEntriesRequest.getTotalMaxUpperBound(jreq),
                updateTargetFqidFilter, updateTargetDateRange);
    }

    /**
     * The request filter for updated queries. The components are:
     *
     * - The base filter, which is the entry type filter for updated queries plus the basic filter for updated queries.
     * - A filter that keeps only the newest or oldest update in the requested date range, depending on the sort order.
     */
    @VisibleForTesting
    static final FqidPredicate getUpdateFqidFilter(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq,
            EntryMapping mapping)
    {
        FqidPredicate updateBaseFqidFilter = TsiDbEntryFilters.ENTRY_TYPE_FILTER_FOR_UPDATED_QUERY
           .and(TsiDbEntryFilters.getBasicFilterForUpdatedQuery(journalInfo, originalJreq));

        daterange requestedDateRange = createTightDateRange(originalJreq, mapping, updateBaseFqidFilter);

        SortOrder sortOrder = SortOrder.forSdkSortOrder(originalJreq);
        // Keeps one update per entry in the requested range, the newest when sorting descending
        // and the oldest otherwise.
        FqidPredicate oneUpdateInRangeFqidFilter = EntryFilters.getNewestOrOldestUpdateInDateRangeFilter(journalInfo, originalJreq,
                requestedDateRange.toSdkDateRange(), updateBaseFqidFilter, sortOrder.shouldUseDescendingIfSortingChronologically());
        return updateBaseFqidFilter.and(oneUpdateInRangeFqidFilter);
    }

    public static final daterange getUpdateTargetDateRange(TsiDbJournalInfo journalInfo,
            JournalRequest_ originalJreq, EntryMapping mapping, FqidPredicate baseFqidFilter)
    {
        //The range used for the update target date post filtering is the requested range with its start pushed back
        //to the first entry date, because the update target entry date might be outside of the request.

        DateRange requestedDateRange = originalJreq.getFocusRange();
        DateRange extendedToStartOfTime;
        // All-time ranges are kept as they are. Example: a request for March to June becomes first
        // entry date to June.
        if(requestedDateRange.isAllTime())
            extendedToStartOfTime = requestedDateRange;
        else
            extendedToStartOfTime = new StandardDateRange(journalInfo.getSdkJournal().getFirstEntryDate(),
                requestedDateRange.getEndDate());
        return createTightDateRange(extendedToStartOfTime, mapping, baseFqidFilter);
    }

    @VisibleForTesting
    static final FqidPredicate getUpdateTargetFqidFilter(TsiDbJournalInfo journalInfo,
            JournalRequest_ originalJreq, FqidPredicate baseFqidFilter)
    {
        //The base post filter is just for the targets of the updates. We need to add items that can be checked
        //like the normal query would check, but no range, etc.
        return baseFqidFilter.and(getRequestFilterForNormalTargets(journalInfo, originalJreq));
    }

    public TsiDbUpdatedRequest(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq,
            JournalRequest_ jreq, FqidPredicate fqidFilter, daterange dateRange, EntryMapping mapping,
            SortOrder sortOrder, int totalMaxResults, FqidPredicate updateTargetFqidFilter,
            daterange updateTargetDateRange)
    {
        super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, totalMaxResults);
        this.updateTargetFqidFilter = updateTargetFqidFilter;
        this.updateTargetDateRange = updateTargetDateRange;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //AbstractTsiDbEntriesRequest methods
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected final String getQueryTypeName()
    {
        return "Updated";
    }

    @Override
    protected final Iterator<Long> fqidIterator()
    {
        // Updates are dropped when the entry they update fails the target filter.
        return Iterators.filter(baseFqidIterator(), this::checkUpdateTarget);
    }

    @Override
    protected final TsiDbUpdatedEntryResult createResult(Long fqidObj)
    {
        final long updateFqid = fqidObj;
        // The result's fqid is the updated entry, while the sort date comes from the update.
        return new UpdatedResult(journalInfo.meta().getOriginal(updateFqid), updateFqid);
    }

    @Override
    protected final Meter getRawResultsSetupMeter()
    {
        return TsiDbMeters.queryMainChronUpdatedSetup;
    }

    @Override
    protected final Meter getBaseFqidIteratorMeter()
    {
        return TsiDbMeters.queryMainChronUpdateNextFqid;
    }

    @Override
    protected final Supplier<DateRange> getCoveredDateRangeProvider()
    {
        // Covered range is reported over update targets.
        return ()->getCoveredDateRange(mapping, updateTargetDateRange);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //UpdatedEntries implementation
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final class UpdatedResult
            implements TsiDbUpdatedEntryResult
    {
        private final long originalFqid;
        private final long updateFqid;

        private UpdatedResult(long originalFqid, long updateFqid)
        {
            this.originalFqid = originalFqid;
            this.updateFqid = updateFqid;
        }

        @Override
        public final String toString()
        {
            return "Updated: " + atoms().getEntryId(updateFqid) + "=>" + atoms().getEntryId(originalFqid);
        }

        @Override
        public final long getFqid()
        {
            return originalFqid;
        }

        @Override
        public final long getUpdateFqid()
        {
            return updateFqid;
        }

        @Override
        public final Date getSortDate()
        {
            return meta().getPostDate(updateFqid);
        }

        private final TsiDbAtomFactory atoms()
        {
            return journalInfo.atoms();
        }

        private final TsiDbMeta meta()
        {
            return journalInfo.meta();
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //Private helper
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final boolean checkUpdateTarget(Long fqidObj)
    {
        long updateTargetFqid = journalInfo.meta().getOriginal(fqidObj);
        return updateTargetFqidFilter.test(updateTargetFqid);
    }

}
