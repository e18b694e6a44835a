/*
 * Finds the entries that carry one or more requested labels and serves them either as a sorted
 * result iterator or as a raw search set. The factories and the Builder each work out a request,
 * an fqid filter, an access mapping and a tight date range, and pass them to the private
 * constructor. The filter adds a read-permission check only when the label query or label needs
 * one. findResults runs a lookup for each requested label name: semantic names go to a meta-record
 * lookup and the others to a record lookup. Both lookups receive a LocalMetaRequest, which applies
 * the fqid filter and a per-project date range that is cached in dateRanges.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.LabelsQueryImpl;
import core.traction.sdk.SimplestEntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tsi.TsiDbMeters;
import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbLabelName;
import tsi.daterange;
import tsi.eval.Evaluator;
import tsi.eval.FunctionType;
import tsi.eval.SearchExpressionList;
import tsi.meta_request;
import tsi.tsiDb;

/**
 * A query and search implementation built on top of label queries.
 */
public final class TsiDbLabeledRequest extends AbstractTsiDbEntriesRequest<SimplestEntryResult> {

    /**
     * Function types a search expression may contain while still being turned into a label query:
     * TOPIC, the boolean binary types, the item types and EXPANSION. Guava's Sets.union returns
     * unmodifiable views, so this constant cannot be changed at runtime.
     */
    public static final Set<FunctionType> SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES = Sets.union(
            Sets.union(
                    ImmutableSet.of(FunctionType.TOPIC), FunctionType.BOOLEAN_BINARY_TYPES),
            Sets.union(FunctionType.ITEM_TYPES, ImmutableSet.of(FunctionType.EXPANSION)));

    /**
     * Works out the plain filter, the access mapping and the date range once per journal request,
     * so that many labeled requests can be created from it cheaply.
     */
    public static final class Builder {

        private final TsiDbJournalInfo journalInfo;
        private final JournalRequest_ jreq;

        private final EntryMapping accessMapping;
        private final daterange baseDateRange;

        private final FqidPredicate fqidFilter;
        /**
         * Built eagerly in the constructor with the read-check flag set to true, even if no create
         * call ends up using it.
         */
        private final FqidPredicate fqidFilterWithReadCheck;

        private Builder(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq,
                final FqidPredicate baseFqidFilter, final EntryMapping accessMapping,
                final daterange baseDateRange) {
            this.journalInfo = journalInfo;
            this.jreq = jreq;

            this.accessMapping = accessMapping;
            this.baseDateRange = baseDateRange;

            this.fqidFilter = baseFqidFilter;
            this.fqidFilterWithReadCheck = TsiDbEntryFilters.getFilterForLabelQuery(journalInfo, jreq, true);
        }

        /**
         * Queries a single label name with CURRENT status, sorts in descending order and uses
         * Integer.MAX_VALUE as the result cap.
         */
        public final TsiDbLabeledRequest create(final Context_ ctx, final TsiDbLabelName labelName) {
            return new TsiDbLabeledRequest( //
                    journalInfo, jreq, jreq, fqidFilter(labelName), baseDateRange, accessMapping,
                    TsiDbEntriesRequest.SortOrder.DESCENDING, Integer.MAX_VALUE,
                    LabelsQueryImpl.createInstance(ctx, Label.Status.CURRENT, ImmutableSet.of(labelName),
                            TsiDbLabelName.class, true));
        }

        public final TsiDbLabeledRequest create(final LabelsQueryImpl<TsiDbLabelName> query) {
            return new TsiDbLabeledRequest( //
                    journalInfo, jreq, jreq, fqidFilter(query), baseDateRange, accessMapping,
                    TsiDbEntriesRequest.SortOrder.DESCENDING, Integer.MAX_VALUE, query);
        }

        /**
         * Uses the read-checking filter only when a user with access might still be unable to read
         * an entry that carries this label together with others.
         */
        private final FqidPredicate fqidFilter(final TsiDbLabelName labelName) {
            if(LabelsQueryImpl.userWithAccessMightNotReadCrossLabeledEntry(labelName, jreq.ctx.security())) {
                return fqidFilterWithReadCheck;
            }
            return fqidFilter;
        }

        private final FqidPredicate fqidFilter(final LabelsQueryImpl<TsiDbLabelName> query) {
            if(query.checkReadPermissionOfLabeledEntryIteratorResults()) {
                return fqidFilterWithReadCheck;
            }
            return fqidFilter;
        }

    }

    /**
     * The filter is built first because createTightDateRange needs both the filter and the access
     * mapping.
     */
    public static final Builder createBuilder(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq) {
        final FqidPredicate baseFqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(journalInfo, jreq, false);
        final EntryMapping accessMapping = createAccessProjectsEntryMapping(jreq);
        final daterange baseDateRange = createTightDateRange(jreq, accessMapping, baseFqidFilter);
        return new Builder(journalInfo, jreq, baseFqidFilter, accessMapping, baseDateRange);
    }

    public static final TsiDbLabeledRequest createInstance(final TsiDbJournalInfo journalInfo,
            final JournalRequest_ jreq, final LabelsQueryImpl<TsiDbLabelName> query) {
        return createInstance(journalInfo, jreq, jreq, query, null);
    }

    /**
     * Returns null in any of these cases: the request has no evaluator, the search names no
     * labels, the search uses a function outside the accepted types, or the label query built from
     * the names is empty. The caller must handle null as "cannot convert".
     */
    public static final TsiDbLabeledRequest createInstanceForModifiedRequest(final TsiDbJournalInfo journalInfo,
            JournalRequest_ jreq) {
        final Evaluator eval = jreq.evaluator();
        if(eval == null) {
            return null;
        }
        final SearchExpressionList exprList = eval.getSearchExpressions();
        // Unchecked cast: the expression list's label names are assumed to be TsiDbLabelName
        // instances.
        final Set<TsiDbLabelName> searchLabelNames = (Set<TsiDbLabelName>) exprList.getLabelNames();
        if(searchLabelNames.isEmpty()) {
            Debug.explain.println("TsiLabeledRequest: cannot convert search expression to label query: no label names");
            return null;
        }
        // Conversion is refused unless every function in the expressions belongs to one of the
        // accepted function-type sets.
        if(!(exprList.hasOnlyFunctions(SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES)
                || exprList.hasOnlyFunctions(SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES_ALT))) {
            Debug.explain.println(
                    "TsiLabeledRequest: cannot convert search expression to label query: contains currently unsupported functions");
            return null;
        }
        final LabelsQueryImpl<TsiDbLabelName> query = LabelsQueryImpl.createInstance(jreq.ctx, Label.Status.CURRENT,
                searchLabelNames, TsiDbLabelName.class, true);
        if(query.isEmpty()) {
            Debug.explain.println(
                    "TsiLabeledRequest: cannot convert search expression to label query: filtered label names empty");
            return null;
        }

        // Keeps the caller's request, because jreq is reassigned to a child request below and the
        // original is still needed for the extra filter and the constructor.
        final JournalRequest_ originalJreq = jreq;

        final FqidPredicate fqidFilterOriginal = EntryFilters.getRequestedBasicParametersFilter(journalInfo,
                originalJreq);

        // the original request's basic parameters are applied through fqidFilterOriginal instead
        jreq = jreq.getOrCreateChildRequest();
        // The author and entry-type restrictions are cleared only on the child. They still apply
        // through fqidFilterOriginal, which the private createInstance ANDs into the final filter.
        jreq.setRequestedAuthors(null);
        jreq.setRequestedIndexEntryTypeNames(null);

        jreq = getJournalRequestWithSimplifiedSearch(jreq, exprList);

        return createInstance(journalInfo, originalJreq, jreq, query, fqidFilterOriginal);
    }

    /**
     * Takes its date range from coveredDateRange instead of from the request. It never applies the
     * read-check filter, leaves the results unsorted (SortOrder.NONE) and sets no result cap.
     */
    public static final TsiDbLabeledRequest createInstanceForSearchLookup(final TsiDbJournalInfo journalInfo,
            final JournalRequest_ jreq, final TsiDbLabelName labelName, final DateRange coveredDateRange) {

        final FqidPredicate baseFqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(journalInfo, jreq, false);
        final EntryMapping accessMapping = createAccessProjectsEntryMapping(jreq);
        final daterange baseDateRange = createTightDateRange(coveredDateRange, accessMapping, baseFqidFilter);

        return new TsiDbLabeledRequest( //
                journalInfo, jreq, jreq, baseFqidFilter, baseDateRange, accessMapping, TsiDbEntriesRequest.SortOrder.NONE,
                Integer.MAX_VALUE,
                LabelsQueryImpl.createInstance(jreq.ctx, Label.Status.CURRENT, ImmutableSet.of(labelName),
                        TsiDbLabelName.class, true));
    }

    /**
     * Returns null for an empty query. otherFqidFilter is null when called from the public
     * createInstance, and it is combined with the chosen filter through FqidPredicate.and.
     */
    private static final TsiDbLabeledRequest createInstance(final TsiDbJournalInfo journalInfo,
            final JournalRequest_ originalJreq, JournalRequest_ jreq, final LabelsQueryImpl<TsiDbLabelName> query,
            final FqidPredicate otherFqidFilter) {

        if(query.isEmpty()) {
            Debug.explain.println("TsiLabeledRequest: no label names?");
            return null;
        }

        // The request is adjusted for the next chunk before anything else, so the filter, mapping
        // and date range below all come from the adjusted request.
        jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbLabeledRequest");
        final FqidPredicate baseFqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(journalInfo, jreq, false);
        final EntryMapping accessMapping = createAccessProjectsEntryMapping(jreq);
        final daterange baseDateRange = createTightDateRange(jreq, accessMapping, baseFqidFilter);

        Debug.explain.println("TsiDbLabeledRequest: using date range ", baseDateRange.toSdkString());

        final FqidPredicate fqidFilter;
        if(query.checkReadPermissionOfLabeledEntryIteratorResults()) {
            fqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(journalInfo, jreq, true);
        } else {
            fqidFilter = baseFqidFilter;
        }

        return new TsiDbLabeledRequest( //
                journalInfo, originalJreq, jreq, FqidPredicate.and(fqidFilter, otherFqidFilter), baseDateRange, accessMapping,
                TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq), TsiDbEntriesRequest.getTotalMaxUpperBound(jreq), query);
    }

    /**
     * The search is left unchanged when it contains an AND or any item-type function. Otherwise
     * the label matchers are removed from the evaluator copy.
     */
    private static final JournalRequest_ getJournalRequestWithSimplifiedSearch(final JournalRequest_ jreq,
            final SearchExpressionList exprList) {
        if(exprList.hasAnd) {
            return jreq;
        }
        if(exprList.hasAnyFunctions(FunctionType.ITEM_TYPES)) {
            return jreq;
        }
        // the label matchers are covered by the label query itself
        return getJournalRequestWithSimplifiedSearch(jreq, Evaluator::createCopyWithNoLabelMatchers);
    }

    // one date range per project of the requested label names
    private final Map<Integer, daterange> dateRanges = new HashMap<>();
    /**
     * Label query whose requested names drive findResults, one lookup per name.
     */
    private final LabelsQueryImpl<TsiDbLabelName> query;

    private TsiDbLabeledRequest(final TsiDbJournalInfo journalInfo, final JournalRequest_ originalJreq,
            final JournalRequest_ jreq, final FqidPredicate fqidFilter, final daterange dateRange,
            final EntryMapping accessMapping, final TsiDbEntriesRequest.SortOrder sortOrder, final int totalMaxResults,
            final LabelsQueryImpl<TsiDbLabelName> query) {
        super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, accessMapping, sortOrder, totalMaxResults);
        this.query = query;
    }

    @Override
    public final String toString() {
        return "Labeled:{" + query + " " + super.dateRange.toSdkString() + "}";
    }

    /**
     * Returns the shared empty iterator when nothing matched. Otherwise the fqids are sorted
     * chronologically in place, and the sort order applied is passed on. Iterables.transform
     * builds results lazily, while the list size gives the exact result count.
     */
    @Override
    public final EntryResultIterator<SimplestEntryResult> getResults() {
        final List<Long> resultFqids = getRawResults();
        if(resultFqids.isEmpty()) {
            return SimpleEntryResultIterator.createEmptyInstance(jreq);
        }
        final int sdkSortOrder = sortChronologically(resultFqids);

        return new SimpleEntryResultIterator<>(Iterables.transform(resultFqids, SimplestEntryResult::createInstance), jreq,
                jreq.getFocusRange(), sdkSortOrder, jreq.getMinResults(), resultFqids.size(),
                getCoveredDateRangeSupplierForChronologicalResults(resultFqids));
    }

    /**
     * A set collects the results, so an fqid found under several labels appears only once. The
     * time is recorded under the search-label meter, not the main-labels meter.
     */
    @Override
    public final RawResultSet getSearchResults() {
        final Set<Long> resultFqids = new HashSet<>();
        final Map<Long, Long> hash = new HashMap<>();
        findResults(resultFqids, hash, TsiDbMeters.querySearchLabel);
        return new RawResultSet(resultFqids, toString());
    }

    /**
     * Unlike getSearchResults, the results are kept in a list in the order the lookups add them. A
     * fresh hash map is shared by all the lookups of one call.
     */
    public final List<Long> getRawResults() {
        final List<Long> resultFqids = new ArrayList<>();
        final Map<Long, Long> hash = new HashMap<>();
        findResults(resultFqids, hash, TsiDbMeters.queryMainLabels);
        return resultFqids;
    }

    @Override
    public final boolean canIncludeResultsFromAllProjects() {
        return true;
    }

    /**
     * Looks up the label names in query order, adding to the same collection and hash map. The
     * timer is closed even if a lookup throws, and an IOException is rethrown wrapped in
     * TractionRuntimeException.
     */
    private final void findResults(final Collection<Long> resultFqids, final Map<Long, Long> hash, final Meter meter) {
        try {
            try(final Resource runningTimer = meter.getTimer().start()) {
                for(final TsiDbLabelName labelName : query.getRequestedLabelNames()) {
                    if(labelName.isSemantic()) {
                        addResultsForSemanticLabelName(resultFqids, hash, labelName);
                    } else {
                        addResultsForCategoryLabelName(resultFqids, hash, labelName);
                    }
                    Debug.sdk.println("[labeled entries] ", resultFqids.size(), " after ", labelName);
                }
                Debug.sdk.println("[labeled entries] ", resultFqids.size(), " total");
            }
        } catch(final IOException ioe) {
            throw new TractionRuntimeException(ioe);
        }
    }

    /**
     * The meta-record lookup needs a List. When the caller passed another kind of collection, such
     * as the HashSet from getSearchResults, results go into a temporary list that is copied over
     * afterwards.
     */
    private final void addResultsForSemanticLabelName(final Collection<Long> resultFqids, final Map<Long, Long> hash,
            final TsiDbLabelName labelName) throws IOException {

        // the meta lookup fills a list; collect into a temporary one if the caller's collection is not a list
        final List<Long> localResultFqids;
        if(resultFqids instanceof List) {
            localResultFqids = (List<Long>) resultFqids;
        } else {
            localResultFqids = new ArrayList<>();
        }

        final int labelNameProjId = labelName.pid();
        tsiDb.Meta.findMetaRecords(5, labelNameProjId, (int) labelName.catid(), localResultFqids,
                hash, new LocalMetaRequest(labelNameProjId));

        // This is a reference comparison, so the copy happens only when the temporary list was
        // used.
        if(localResultFqids != resultFqids) {
            resultFqids.addAll(localResultFqids);
        }
    }

    /**
     * Passes the caller's collection straight through. The project id is narrowed to short here,
     * while the semantic lookup keeps it as an int.
     */
    private final void addResultsForCategoryLabelName(final Collection<Long> resultFqids, final Map<Long, Long> hash,
            final TsiDbLabelName labelName) throws IOException {

        final int labelNameProjId = labelName.pid();
        tsiDb.Meta.findRecords(1, (short) labelNameProjId, (int) labelName.catid(), resultFqids, hash, -1, -1,
                new LocalMetaRequest(labelNameProjId));
    }

    /**
     * An inner class, so each lookup can reach this request's fqidFilter and per-project date
     * ranges. isWanted accepts an fqid exactly when the filter does.
     */
    private final class LocalMetaRequest extends meta_request {
        private LocalMetaRequest(final int labelNameProjId) {
            super(TsiDbLabeledRequest.this.getOrCreateDateRange(labelNameProjId), 0, 0, Integer.MAX_VALUE, jreq.getRequestModerationParameters());
        }

        @Override
        public final boolean isWanted(final long fqid) {
            return fqidFilter.test(fqid);
        }
    }

    /**
     * Builds each project's range at most once per request instance and reuses it for later label
     * names from the same project.
     */
    private final daterange getOrCreateDateRange(final int labelNameProjId) {
        return dateRanges.computeIfAbsent(labelNameProjId, this::createDateRange);
    }

    /**
     * Works on a copy so that the shared super.dateRange is not touched. The copy is what
     * tsiDb.Meta.cvtDate2Ind receives for this project, and it is also what gets cached.
     */
    private final daterange createDateRange(Integer labelNameProjId) {
        final daterange projDateRange = super.dateRange.getCopy();
        tsiDb.Meta.cvtDate2Ind(labelNameProjId, projDateRange);
        return projDateRange;
    }

}
