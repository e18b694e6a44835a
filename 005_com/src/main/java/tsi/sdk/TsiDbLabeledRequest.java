/*
 * Finds the entries that carry any of a set of label names, running one metadata lookup per label
 * and merging the fqids. Instances come from static factories or the Builder, which first derive a
 * base fqid filter, an access-project mapping and a tight date range from the journal request; the
 * constructor only stores these with the label set. At query time findResults walks the labels,
 * sending semantic ones to tsiDb.Meta.findMetaRecords and the others to tsiDb.Meta.findRecords,
 * each with a meta_request whose date range is converted per label project and cached and whose
 * isWanted test is the request's fqid filter. getRawResults collects into a list, getSearchResults
 * into a set, and getResults turns the list into a chronologically sorted entry iterator.
 */
package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.journal.atom.LabelName_;
import core.traction.sdk.AbstractJournal;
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

@SuppressWarnings("rawtypes")
public final class TsiDbLabeledRequest extends AbstractTsiDbEntriesRequest<SimplestEntryResult> {
    /**
     * Function types a search may be made of for createInstanceForModifiedRequest to turn it into
     * a label query: TOPIC, the boolean binary types, the item types and EXPANSION, joined as
     * Guava set views.
     */
    public static final java.util.Set<FunctionType> SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES = Sets.union(
                                    Sets.union(
                                            ImmutableSet.of(FunctionType.TOPIC),
                                            FunctionType.BOOLEAN_BINARY_TYPES),
                                    Sets.union(
                                            FunctionType.ITEM_TYPES,
                                            ImmutableSet.of(FunctionType.EXPANSION)
                                    ));
    /**
     * Holds the parts of a labeled request that do not depend on the label, so many per-label
     * requests can be made from one journal request; it is made through createBuilder.
     */
    public static final class Builder {
        private final TsiDbJournalInfo jinfo;
        private final JournalRequest_ jreq;
        private final EntryMapping accessMapping;
        private final daterange baseDateRange;
        private final FqidPredicate fqidFilter;
        private final FqidPredicate fqidFilterWithReadCheck;
        private Builder(TsiDbJournalInfo jinfo, JournalRequest_ jreq, FqidPredicate baseFqidFilter, EntryMapping accessMapping, daterange baseDateRange) {
            this.jinfo = jinfo;
            this.jreq = jreq;
            this.accessMapping = accessMapping;
            this.baseDateRange = baseDateRange;
            this.fqidFilter = baseFqidFilter;
            // The read-checking filter is built once here beside the plain one, so create can
            // choose between them per label without rebuilding either.
            this.fqidFilterWithReadCheck = TsiDbEntryFilters.getFilterForLabelQuery(jinfo, jreq, true);
        }
        /**
         * Requests made here always sort DESCENDING, are capped only at Integer.MAX_VALUE and use
         * the same jreq as both original and working request.
         */
        public final TsiDbLabeledRequest create(TsiDbLabelName labelName) {
            return new TsiDbLabeledRequest(this.jinfo, this.jreq, this.jreq,
                            fqidFilter(labelName), this.baseDateRange,
                            this.accessMapping, TsiDbEntriesRequest.SortOrder.DESCENDING, Integer.MAX_VALUE,
                            ImmutableSet.of(labelName));
        }
        public final TsiDbLabeledRequest create(AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filteredLabelNames) {
            return new TsiDbLabeledRequest(this.jinfo, this.jreq, this.jreq,
                            fqidFilter(filteredLabelNames), this.baseDateRange,
                            this.accessMapping, TsiDbEntriesRequest.SortOrder.DESCENDING, Integer.MAX_VALUE,
                            filteredLabelNames.getLabelNames());
        }
        /**
         * The read check is added only for a label whose access may not cover reading
         * cross-labeled entries, as AbstractJournal decides for the request's security context.
         */
        private final FqidPredicate fqidFilter(TsiDbLabelName labelName) {
            return AbstractJournal.userWithAccessMightNotReadCrossLabeledEntry(labelName, this.jreq.ctx.security()) ?
                            this.fqidFilterWithReadCheck : this.fqidFilter;
        }
        /**
         * For a group of labels the choice comes from the filtered set's own flag instead of a
         * per-label test.
         */
        private final FqidPredicate fqidFilter(AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filteredLabelNames) {
            return filteredLabelNames.checkReadPermissionOfLabeledEntryIteratorResults() ?
                            this.fqidFilterWithReadCheck : this.fqidFilter;
        }
    }
    public static final Builder createBuilder(TsiDbJournalInfo jinfo, JournalRequest_ jreq) {
        final FqidPredicate baseFqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(jinfo, jreq, false);
            final EntryMapping accessMapping = createAccessProjectsEntryMapping(jreq);
        // The tight range is derived from the request, the access mapping and the filter without
        // read check, and every request from this Builder holds this same daterange object.
        final daterange baseDateRange = createTightDateRange(jreq, accessMapping, baseFqidFilter);
        return new Builder(jinfo, jreq, baseFqidFilter, accessMapping, baseDateRange);
    }
    public static final TsiDbLabeledRequest
                    createInstance(TsiDbJournalInfo jinfo, JournalRequest_ jreq,
                            AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filteredLabelNames) {
        return createInstance(jinfo, jreq, jreq, filteredLabelNames, null);
    }
    /**
     * Tries to turn the request's search into a label query and returns null when it cannot: no
     * evaluator, no label names in the search, a function outside both allowed type sets, or no
     * label names left after filtering; each refusal after the evaluator check writes its reason
     * to the explain log.
     */
    public static final TsiDbLabeledRequest
                    createInstanceForModifiedRequest(TsiDbJournalInfo jinfo, JournalRequest_ jreq) {
        final Evaluator eval = jreq.evaluator();
        if (eval == null) {
            return null;
        }
        final SearchExpressionList exprList = eval.getSearchExpressions();
        final java.util.Set<LabelName_> searchLabelNames = exprList.getLabelNames();
        if (searchLabelNames.isEmpty()) {
            Debug.explain.println("TsiLabeledRequest: cannot convert search expression to label query: no label names");
            return null;
        }
        if (!exprList.hasOnlyFunctions(SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES) && !exprList.hasOnlyFunctions(SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES_ALT)) {
            Debug.explain.println("TsiLabeledRequest: cannot convert search expression to label query: contains currently unsupported functions");
            return null;
        }
        AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filteredLabelNames
                                        = AbstractJournal.getFilteredLabelNamesForLabeledEntriesQuery(jreq.ctx, Journal_.labelNamesToImplList(searchLabelNames));
        if (filteredLabelNames.isEmpty()) {

            Debug.explain.println("TsiLabeledRequest: cannot convert search expression to label query: filtered label names empty");
            return null;
        }
        final JournalRequest_ originalJreq = jreq;
        // This filter is taken from the untouched request before the child drops authors and index
        // entry type names, and createInstance ANDs it into the final filter.
        FqidPredicate fqidFilterOriginal = core.traction.sdk.util.EntryFilters.getRequestedBasicParametersFilter(jinfo, originalJreq);
        //don't specify authors:
        jreq = jreq.getOrCreateChildRequest();
        jreq.setRequestedAuthors(null);
        jreq.setRequestedIndexEntryTypeNames(null);
        // The original request is passed on as originalJreq, while the changed child, possibly
        // with a simplified search, becomes the working request.
        jreq = getJournalRequestWithSimplifiedSearch(jreq, exprList);
        return createInstance(jinfo, originalJreq, jreq, filteredLabelNames, fqidFilterOriginal);
    }

    /**
     * Builds a single-label request over the given covered range instead of the request's own
     * dates, with sort order NONE; only the base filter applies, with no read-check choice.
     */
    public static final TsiDbLabeledRequest
                    createInstanceForSearchLookup(TsiDbJournalInfo jinfo, JournalRequest_ jreq,
                            TsiDbLabelName labelName, DateRange coveredDateRange) {
        final FqidPredicate baseFqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(jinfo, jreq, false);
        final EntryMapping accessMapping = createAccessProjectsEntryMapping(jreq);
        final daterange baseDateRange = createTightDateRange(coveredDateRange, accessMapping, baseFqidFilter);
        return new TsiDbLabeledRequest(jinfo, jreq, jreq,
                        baseFqidFilter, baseDateRange,
                        accessMapping, TsiDbEntriesRequest.SortOrder.NONE, Integer.MAX_VALUE,
                        ImmutableSet.of(labelName));
    }
    /**
     * An empty label set gives null. The working request is adjusted for the next chunk first, and
     * the filter, mapping, tight range, sort order and result bound are all taken from that
     * adjusted request.
     */
    private static final TsiDbLabeledRequest
                    createInstance(TsiDbJournalInfo jinfo, JournalRequest_ originalJreq, JournalRequest_ jreq,
                            AbstractJournal.FilteredLabelNamesForLabeledEntriesQuery<TsiDbLabelName> filteredLabelNames, FqidPredicate otherFqidFilter) {
        if (filteredLabelNames.isEmpty()) {
            Debug.explain.println("TsiLabeledRequest: no label names?");
            return null;
        }
        jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbLabeledRequest");
        final FqidPredicate baseFqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(jinfo, jreq, false);
        final EntryMapping accessMapping = createAccessProjectsEntryMapping(jreq);
        final daterange baseDateRange = createTightDateRange(jreq, accessMapping, baseFqidFilter);
        Debug.explain.println("TsiDbLabeledRequest: using date range ", baseDateRange.toSdkString());
        final FqidPredicate fqidFilter;
        if (filteredLabelNames.checkReadPermissionOfLabeledEntryIteratorResults()) {
            fqidFilter = TsiDbEntryFilters.getFilterForLabelQuery(jinfo, jreq, true);
        } else {
            fqidFilter = baseFqidFilter;
        }
        // otherFqidFilter is null when reached from the public createInstance and the
        // original-request filter when reached from createInstanceForModifiedRequest;
        // FqidPredicate.and joins it to the chosen filter.
        return new TsiDbLabeledRequest(jinfo, originalJreq, jreq,
                        FqidPredicate.and(fqidFilter, otherFqidFilter), baseDateRange,
                        accessMapping, TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq), TsiDbEntriesRequest.getTotalMaxUpperBound(jreq),
                        filteredLabelNames.getLabelNames());
    }
    /**
     * An AND anywhere, or any item-type function, keeps the search as it is; only otherwise are
     * the label matchers removed through Evaluator::createCopyWithNoLabelMatchers.
     */
    private static final JournalRequest_ getJournalRequestWithSimplifiedSearch(JournalRequest_ jreq, SearchExpressionList exprList) {
        if (exprList.hasAnd) {
            return jreq;
        } else if (exprList.hasAnyFunctions(FunctionType.ITEM_TYPES)) {
            return jreq;
        }
        //otherwise drop the label matchers from the search:
        return getJournalRequestWithSimplifiedSearch(jreq, Evaluator::createCopyWithNoLabelMatchers);
    }
    /**
     * Labels looked up by findResults, visited in this set's iteration order.
     */
    private final java.util.Set<TsiDbLabelName> labelNames;
    /**
     * Per-project cache of the request date range converted for that project, filled lazily by
     * getOrCreateDateRange.
     */
    private final Map<Integer,daterange> dateRanges = new HashMap<Integer,daterange>();
    private TsiDbLabeledRequest(TsiDbJournalInfo jinfo, JournalRequest_ originalJreq, JournalRequest_ jreq,
                    FqidPredicate fqidFilter, daterange dateRange, EntryMapping accessMapping, TsiDbEntriesRequest.SortOrder sortOrder, int totalMaxResults,
                    java.util.Set<TsiDbLabelName> labelNames) {
        super(jinfo, originalJreq, jreq, fqidFilter, dateRange, accessMapping, sortOrder, totalMaxResults);
        this.labelNames = labelNames;
    }
    @Override
    public final String toString() {
        return "Labeled:{"+this.labelNames+" "+this.dateRange.toSdkString()+"}";
    }
    /**
     * An empty lookup returns the empty iterator without sorting; otherwise the order code
     * returned by sortChronologically goes to the iterator, which maps fqids to
     * SimplestEntryResult lazily through Iterables.transform.
     */
    @Override
    public final EntryResultIterator<SimplestEntryResult> getResults() {
        @SuppressWarnings("deprecation")
        List<Long> resultFqids = getRawResults();
        if (resultFqids.isEmpty()) {
            return SimpleEntryResultIterator.createEmptyInstance(this.jreq);
        } else {
            final int sdkSortOrder = sortChronologically(resultFqids);
            return new SimpleEntryResultIterator<SimplestEntryResult>(Iterables.transform(resultFqids, SimplestEntryResult::createInstance),
                                                        this.jreq, this.jreq.getFocusRange(), sdkSortOrder, this.jreq.getMinResults(),
                                                        resultFqids.size(), getCoveredDateRangeSupplierForChronologicalResults(resultFqids));
        }
    }
    /**
     * A HashSet collects the fqids, so an entry found under several labels appears once; toString
     * supplies the RawResultSet's label.
     */
    @Override
    public final RawResultSet getSearchResults() {
        final Set<Long> resultFqids = new HashSet<Long>();
        final Map<Long,Long> hash = new HashMap<Long, Long>();
        findResults(resultFqids, hash, TsiDbMeters.querySearchLabel);
        return new RawResultSet(resultFqids, toString());
    }
    /**
     * Unlike getSearchResults, this list keeps every fqid each lookup adds, so an entry under two
     * labels can appear twice; a different meter times it.
     */
    @SuppressWarnings("deprecation")
    public final List<Long> getRawResults() {
        final List<Long> resultFqids = new ArrayList<Long>();
        final Map<Long,Long> hash = new HashMap<Long, Long>();
        findResults(resultFqids, hash, TsiDbMeters.queryMainLabels);
        return resultFqids;
    }
    @Override
    public final boolean canIncludeResultsFromAllProjects() {
        return true;
    }
    /**
     * hash is one map shared by all label lookups within a single call. An IOException ends the
     * loop and is rethrown unchecked, dropping the fqids found so far; the meter is ended in
     * finally, so failed runs are timed too.
     */
    private final void findResults(final Collection<Long> resultFqids, final Map<Long,Long> hash, final Meter meter) {
        final long meterStartNanos = meter.start();
        try {
            for (TsiDbLabelName labelName: this.labelNames) {
                if (labelName.isSemantic()) {
                    addResultsForSemanticLabelName(resultFqids, hash, labelName);
                } else {
                    addResultsForCategoryLabelName(resultFqids, hash, labelName);
                    
                }
                Debug.sdk.println("[labeled entries] ", Integer.valueOf(resultFqids.size()), " after ", labelName);
            }
            Debug.sdk.println("[labeled entries] ", Integer.valueOf(resultFqids.size()), " total");
        }
        catch (IOException e) {
            throw new TractionRuntimeException(e);
        } finally {
            meter.end(meterStartNanos);
        }
    }
    private final void addResultsForSemanticLabelName(Collection<Long> resultFqids, Map<Long,Long> hash, TsiDbLabelName labelName) throws IOException {
        List<Long> localResultFqids;
        // findMetaRecords needs a List: a list collector is filled directly, while a set collector
        // gets a temporary list copied in afterwards, where the set drops duplicates.
        if (resultFqids instanceof List) {
            localResultFqids = (List<Long>)resultFqids;
        } else {
            localResultFqids = new ArrayList<>();
        }
        final int labelNameProjId = labelName.pid();
        tsiDb.Meta.findMetaRecords(5, labelNameProjId, (int)labelName.catid(), localResultFqids, hash, metaRequest(labelNameProjId));
        // The identity test keeps the list case from adding its own contents to itself a second
        // time.
        if (localResultFqids != resultFqids) {
            resultFqids.addAll(localResultFqids);
        }
    }
    private final void addResultsForCategoryLabelName(Collection<Long> resultFqids, Map<Long,Long> hash, TsiDbLabelName labelName) throws IOException {
        final int labelNameProjId = labelName.pid();
        // The category lookup takes any Collection, so no temporary list is needed here.
        tsiDb.Meta.findRecords(1, (short)labelNameProjId, (int)labelName.catid(), resultFqids, hash, -1, -1, metaRequest(labelNameProjId));
    }
    /**
     * A new meta_request is made for each label lookup, scoped to the label project's converted
     * date range and the request's moderation parameters; isWanted sends each candidate fqid
     * through this request's fqidFilter.
     */
    private final meta_request metaRequest(int labelNameProjId) {
        final daterange projDateRange = getOrCreateDateRange(labelNameProjId);
        return new meta_request(projDateRange, 0, 0, Integer.MAX_VALUE, this.jreq.getRequestModerationParameters()) {
            @Override
            public final boolean isWanted(long fqid) {
                return TsiDbLabeledRequest.this.fqidFilter.test(fqid);
            }
        };
    }
    /**
     * Labels from one project share a converted range: the first lookup for project 12 converts
     * and caches it, and later ones reuse it.
     */
    private final daterange getOrCreateDateRange(int labelNameProjId) {
        return dateRanges.computeIfAbsent(Integer.valueOf(labelNameProjId), this::createDateRange);
    }
    /**
     * Conversion works on the result of getCopy(), not on this.dateRange, the object handed in by
     * the factory or Builder.
     */
    private final daterange createDateRange(Integer labelNameProjId) {
        //n.b. The request's date range is converted to indices for the label name's project.
        daterange projDateRange = this.dateRange.getCopy();
        tsiDb.Meta.cvtDate2Ind(labelNameProjId.intValue(), projDateRange);
        return projDateRange;
    }
    
}
