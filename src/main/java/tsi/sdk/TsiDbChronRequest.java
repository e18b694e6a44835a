package tsi.sdk;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.SimplestEntryResult;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Iterator;
import java.util.function.Supplier;

import tsi.TsiDbMeters;
import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;

/**
 * Supports chron queries.
 */
public final class TsiDbChronRequest extends AbstractTsiDbChronRequest<SimplestEntryResult> {
    
    /**
     * Selects which extra filter is combined with the basic chron filter. NONE is handled in
     * getAdditionalRequiredFilter but is never returned by getRequiredFilterMode.
     */
    private enum RequiredFilterMode {
        NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER, 
        AUTHORS_AND_NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER,
        REQUESTED_META_FILTERS, 
        NONE,
    }
        
    /**
     * Constructs the right type of request instance based on the request
     * parameters.
     * 
     * @param jreq the journal request
     * @return the best journal request instance to use
     */
    public static final TsiDbChronRequest createInstance(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
        
        // Save a reference to the original request for date range filtering.
        JournalRequest_ originalJreq = jreq;
        
        // Adjust date range to use any saved pagination state.
        jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbChronRequest");
        
        // Construct the query.
        EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);        
        // The filter is built from the paged request, unlike the active-threads view, which uses
        // the original request.
        FqidPredicate fqidFilter = getRequiredFilter(journalInfo, jreq);
        // The tight range is derived with the same filter the query uses, so the range and the
        // results stay consistent.
        daterange dateRange = createTightDateRange(jreq, mapping, fqidFilter);
        return new TsiDbChronRequest(
            journalInfo, 
            originalJreq, 
            jreq, 
            fqidFilter, 
            dateRange, 
            mapping, 
            TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq), 
            TsiDbEntriesRequest.getTotalMaxUpperBound(jreq)
        );
    }
    
    /**
     * Returns the right-most filter to apply for the type of chron query
     * requested.
     * 
     * @param originalJreq the original journal request for the query
     * @return a chron query filter based on the original journal
     *         request
     */
    public static final FqidPredicate getRequiredFilter(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq) {
        
        // All chron queries use the basic chron query filter.
        FqidPredicate requiredFilter = TsiDbEntryFilters.getBasicFilterForChronQuery(journalInfo, originalJreq);
        
        // In addition, apply the filters chosen by getAdditionalRequiredFilter().
        requiredFilter = requiredFilter.and(getAdditionalRequiredFilter(journalInfo, originalJreq));
        // The explain trace shows the final combined predicate for diagnosing unexpected chron
        // results.
        Debug.explain.println("TsiDbChronRequest: required basic filter ", requiredFilter);
        return requiredFilter;
    }
    
    /**
     * @param jreq the original journal request for the query
     * @return a chron query filter based on the original journal request 
     *         or {@code null} if none is required
     */
    public static final FqidPredicate getAdditionalRequiredFilter(TsiDbJournalInfo journalInfo, JournalRequest_ jreq) {
        // Declaring it final with one assignment per case makes the compiler check that every case
        // sets it.
        final FqidPredicate requiredFilter;
        // Precedence: an entry type filter wins regardless of the author filter. An author filter
        // alone comes next. With neither, only the normal type filter applies.
        switch (getRequiredFilterMode(jreq)) {
            case REQUESTED_META_FILTERS:
                // Apply any requested author and entry type filters.
                requiredFilter = EntryFilters.getRequestedAuthorsAndIndexTypesFilter(journalInfo, jreq);
                break;
                
            case AUTHORS_AND_NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER:
                // Use the caller-specified author filter and the normal synthetic comments
                // and journal entries entry type filter.
                requiredFilter = EntryFilters.getRequestedAuthorsFilter(journalInfo, jreq).and(
                        EntryFilters.getNormalTypeFilter(journalInfo, jreq));
                break;
                
            case NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER:
                // Use the normal synthetic comments and journal entries entry type filter.
                requiredFilter = EntryFilters.getNormalTypeFilter(journalInfo, jreq);
                break;
                
            case NONE:
            default:
                // This may be null, and getRequiredFilter passes it straight into and().
                requiredFilter = null;
                break;
        }
        return requiredFilter;
    }
    
    /**
     * Both entry-type branches return the same mode; they differ only in the explain message.
     */
    private static final RequiredFilterMode getRequiredFilterMode(JournalRequest_ jreq) {
        if (jreq.hasIndexEntryTypeFilter()) {
            if (jreq.hasAuthorFilter()) {
                Debug.explain.println("TsiDbChronRequest: entry type filter and author filter => ", RequiredFilterMode.REQUESTED_META_FILTERS);
            } else {
                Debug.explain.println("TsiDbChronRequest: entry type filter, no author filter => ", RequiredFilterMode.REQUESTED_META_FILTERS);
            }
            return RequiredFilterMode.REQUESTED_META_FILTERS;
            
        } else if (jreq.hasAuthorFilter()) {
            Debug.explain.println("TsiDbChronRequest: no entry type filter, author filter => ", RequiredFilterMode.AUTHORS_AND_NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER);
            return RequiredFilterMode.AUTHORS_AND_NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER;
            
        } else {
            Debug.explain.println("TsiDbChronRequest: no entry type filter, no author filter => ", RequiredFilterMode.NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER);
            return RequiredFilterMode.NORMAL_SYNTHETIC_ENTRY_TYPE_FILTER;
        }
    }    

    private TsiDbChronRequest(
            TsiDbJournalInfo journalInfo,
            JournalRequest_ originalJreq, 
            JournalRequest_ jreq, 
            FqidPredicate fqidFilter, 
            daterange dateRange, 
            EntryMapping mapping, 
            TsiDbEntriesRequest.SortOrder sortOrder, 
            int totalMaxResults) {
        super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, totalMaxResults);
    }

    // ============================================================================================
    //
    // METHODS
    //
    // ============================================================================================
        
    @Override
    protected final String getQueryTypeName() {
        return "Chron";
    }

    @Override
    protected final Iterator<Long> fqidIterator() {
        return baseFqidIterator();
    }
    
    @Override
    protected final SimplestEntryResult createResult(Long fqidObj) {
        return SimplestEntryResult.createInstance(fqidObj);
    }

    @Override
    protected final Meter getRawResultsSetupMeter() {
        return TsiDbMeters.queryMainChronSetup;
    }

    @Override
    protected final Meter getBaseFqidIteratorMeter() {
        return TsiDbMeters.queryMainChronNextFqid;
    }

    @Override
    protected final Supplier<DateRange> getCoveredDateRangeProvider() {
        // Unlike the active-threads view, coverage here follows the tight date range of the
        // current chunk.
        return ()-> getCoveredDateRange(mapping, dateRange);
    }
}
