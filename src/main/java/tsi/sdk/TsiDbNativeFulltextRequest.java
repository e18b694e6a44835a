package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.sdk.SimplestEntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.FqidPredicate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.TsiDbMeters;
import tsi.admin.TsiDbJournalInfo;
import tsi.daterange;
import tsi.eval.Evaluator;
import tsi.eval.FunctionType;
import tsi.eval.SearchExpressionList;
import tsi.fthits;

public final class TsiDbNativeFulltextRequest extends AbstractTsiDbEntriesRequest<SimplestEntryResult> {

    /** Enum representing the different modes used for fulltext searches. */
    public enum SearchMode {
        /** The search expression includes at least one function unsafe for main query evaluation. */
        UNSAFE_FUNCTIONS(false),
        // Fulltext search not necessary/possible
        NONE(false),
        /** The search expression requires a literal match. */
        REQUIRES_LITERAL(false),
        /** The search expression has at least one prefix-plus-suffix wildcard term. */
        PREFIX_AND_SUFFIX(false),
        /** The search expression has at least one unindexed term. */
        UNINDEXED_TERMS(false),
        // Can execute as an (implicit) fulltext query
        /** Search expression without OR conjunction. */
        AND(true),
        /** Search expression with OR conjunction. */
        OR(true),
        /** Search expression with NOT. */
        OTHER(false);

        private final boolean canExecuteAsQuery;

        private SearchMode(final boolean canExecuteAsQuery) {
            this.canExecuteAsQuery = canExecuteAsQuery;
        }

        public final boolean canExecuteAsQuery() {
            return this.canExecuteAsQuery;
        }
    }

    /**
     * The set of function types which can be used in a "main" (entry) query instead of a
     * fulltext query.
     */
    public static final Set<FunctionType> SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES =
            Sets.union(Sets.union(FunctionType.CONTENT_TYPES, FunctionType.BOOLEAN_BINARY_TYPES),
                    Sets.union(FunctionType.ITEM_TYPES, ImmutableSet.of(FunctionType.EXPANSION)));

    private final int projectId;
    private final Parameters params;

    private static final class Parameters {
        /** The function type: AND, OR. */
        @SuppressWarnings("hiding")
        private final fthits.FunctionType ftHitsMode;

        /** The set of fulltext terms. */
        private final Set<String> terms;

        private Parameters(@SuppressWarnings("hiding") final fthits.FunctionType ftHitsMode,
                @SuppressWarnings("hiding") final Set<String> terms) {
            this.ftHitsMode = ftHitsMode;
            this.terms = terms;
        }

        /**
         * The native search mode to use. This is either AND or OR:
         * <ul>
         * <li>AND: all conditions must be met</li>
         * <li>OR: any condition can be met</li>
         * </ul>
         *
         * @see fthits.FunctionType#AND
         * @see fthits.FunctionType#OR
         */
        public final fthits.FunctionType getNativeFtSearchMode() {
            return this.ftHitsMode;
        }

        public final Set<String> getTerms() {
            return this.terms;
        }

        @Override
        public final String toString() {
            return switch (this.ftHitsMode) {
                case OR -> "OR mode: {" + StringUtil.join(this.terms, ',') + '}';
                case AND -> "AND mode: {" + StringUtil.join(this.terms, ',') + '}';
            };
        }
    }

    public static SearchMode getFtSearchMode(final SearchExpressionList exprList) {
        return getFtSearchMode(exprList, exprList.getExpandedFulltextExpressions(), new fthits());
    }

    public static SearchMode getFtSearchMode(final SearchExpressionList exprList, final List<String> terms,
            final fthits ft) {
        // Null or empty expanded terms mean there is nothing to look up in the index, so the
        // caller must run a main query instead.
        if (CollectionsUtil.isNullOrEmpty(terms)) {
            return SearchMode.NONE;
        }
        // The expression falls back to the alternate safe set before being declared unsafe; only
        // when both checks fail is UNSAFE_FUNCTIONS returned.
        if (!exprList.hasOnlyFunctions(SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES)) {
            if (!exprList.hasOnlyFunctions(SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES_ALT)) {
                return SearchMode.UNSAFE_FUNCTIONS;
            }
        }
        // It's possible that the expanded list is different from the simple list, first make sure
        // that there are any simple terms.
        // If not, we need to issue a main query.
        final List<String> suppliedTerms = exprList.getSuppliedFulltextExpressions();
        // The expanded list can hold terms while the supplied list is empty; in that case NONE is
        // returned so the search is not driven by expansion terms alone.
        if (suppliedTerms.isEmpty()) {
            return SearchMode.NONE;
        }

        if (exprList.requiresLiteral()) {
            return SearchMode.REQUIRES_LITERAL;
        }

        // Do not allow NOT for main queries
        if (exprList.hasNot) {
            return SearchMode.OTHER;
        }

        // The order of checks matters. The first prefix-plus-suffix term ends the scan at once,
        // even if an earlier term was already supported under OR.
        for (final String term : terms) {
            // Prefix-plus-suffix wildcard terms cannot use the fulltext index
            if (SearchQuery.WildcardMode.PREFIX_AND_SUFFIX == SearchQuery.WildcardMode.getForQueryPart(term)) {
                return SearchMode.PREFIX_AND_SUFFIX;
            }

            final fthits.QueryableStatus status = ft.getQueryableStatus(term);
            if (status.isSupported()) {
                // If the search has an OR we can only use fthits for "all or nothing".
                // For instance, with "a OR b" we can't use the index if either term is
                // not indexed, as we don't have fulltext index entries for non-indexed terms.
                // Thus we have to stop at the first unindexed term.
                if (!exprList.hasOr) {
                    // We found a "supported" term. We can use fulltext search. Done!
                    return SearchMode.AND;
                }
            } else {
                // Log the description of the non-queryable term
                if (exprList.hasOr) {
                    Debug.explain.println(
                            "TsiDbNativeFulltextRequest: cannot create OR fulltext query: term '",
                            term,
                            "' is not supported (",
                            status,
                            ")");
                    // We can't use the fulltext index at all
                    return SearchMode.UNINDEXED_TERMS;
                }
                // Under AND an unsupported term is only logged and the scan goes on; the mode is
                // decided by whether any later term is supported.
                Debug.explain.println(
                        "TsiDbNativeFulltextRequest: fulltext query term '",
                        term,
                        "' is not supported (",
                        status,
                        ")");
            }
        }

        // Every term of the OR search is indexed
        if (exprList.hasOr) {
            return SearchMode.OR;
        }

        // If we got here, we couldn't find something to do the search with.
        Debug.explain.println(
                "TsiDbNativeFulltextRequest: cannot create AND fulltext query: no terms were supported");
        // Under AND, reaching this point means every term was unsupported. The same result also
        // covers a terms list that was non-empty but contained nothing supported.
        return SearchMode.UNINDEXED_TERMS;
    }

    public static final fthits.FunctionType getNativeFtSearchMode(final SearchMode searchMode) {
        // Only AND and OR map to a native mode, which matches SearchMode.canExecuteAsQuery. Every
        // other mode yields null, and callers treat null as "do not use the fulltext index".
        return switch (searchMode) {
            case NONE -> {
                Debug.eval.println("Native FT search: No FT functions/terms.");
                yield null;
            }
            case REQUIRES_LITERAL -> {
                Debug.eval.println("Native FT search: Requires literal; not attempting to use fulltext index to resolve search expression.");
                yield null;
            }
            case PREFIX_AND_SUFFIX -> {
                Debug.eval.println("Native FT search: Requires prefix+suffix; not attempting to use fulltext index to resolve search expression.");
                yield null;
            }
            case UNSAFE_FUNCTIONS -> {
                Debug.eval.println("Native FT search: FT-unsafe functions; not attempting to use fulltext index to resolve search expression.");
                yield null;
            }
            case UNINDEXED_TERMS -> {
                Debug.eval.println("Native FT search: fulltext search cannot use the fulltext index (unindexed terms).");
                yield null;
            }
            case AND -> {
                Debug.eval.println("Native FT search: using fulltext index with AND to resolve search (No ORs or NOTs -- should be very fast).");
                yield fthits.FunctionType.AND;
            }
            case OR -> {
                Debug.eval.println("Native FT search: using fulltext index with OR to resolve search expression (ORs but no NOTs -- should be fast unless the terms are very common).");
                yield fthits.FunctionType.OR;
            }
            case OTHER -> {
                Debug.eval.println("Native FT search: fulltext search cannot use the fulltext index (\"slow\" search).");
                yield null;
            }
        };
    }

    /** Creates an appropriate instance for a "modified" journal request. */
    public static final TsiDbNativeFulltextRequest createInstanceForModifiedRequest(final TsiDbJournalInfo journalInfo,
            JournalRequest_ jreq) {
        final Evaluator eval = jreq.evaluator();
        // A request without an evaluator has no search expression to resolve, so this request type
        // cannot serve it.
        if (eval == null) {
            return null;
        }
        // When index entry types have to be filtered by predicate, the index hits cannot apply
        // that filter. Null is returned so another request type handles the request.
        switch (TsiDbMetaRequest.getQueryHandlingModeForIndexEntryTypeFilter(jreq)) {
            case PREDICATE:
                return null;
        }
        final Parameters params = createParameters(journalInfo, jreq, eval.getSearchExpressions());
        if (params == null) {
            return null;
        }
        // The filter is taken from the original request before the child request is created and
        // its authors and type names are cleared. This keeps those restrictions applied to the
        // hits through the fqid filter.
        final FqidPredicate fqidFilter = TsiDbChronRequest.getRequiredFilter(journalInfo, jreq);
        final JournalRequest_ originalJreq = jreq;
        // From here on jreq refers to the child request. The original request is kept separately
        // and passed to the constructor as originalJreq.
        jreq = jreq.getOrCreateChildRequest();

        jreq.setRequestedAuthors(null);
        jreq.setRequestedIndexEntryTypeNames(null);

        // The date range and mapping are built from the request after it has been adjusted for the
        // next chunk, so they describe only that chunk.
        jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbNativeFulltextRequest");

        // Setup the mapping from the expanded child request
        final EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
        @SuppressWarnings("hiding")
        final daterange dateRange = createTightDateRange(jreq, mapping, fqidFilter);

        return new TsiDbNativeFulltextRequest(
                journalInfo,
                originalJreq,
                jreq,
                fqidFilter,
                dateRange,
                mapping,
                TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq),
                TsiDbEntriesRequest.getTotalMaxUpperBound(jreq),
                getProjectIdForHits(jreq),
                params);
    }

    /** Creates an appropriate instance for a search lookup. */
    public static final TsiDbNativeFulltextRequest createInstanceForSearchLookup(final TsiDbJournalInfo journalInfo,
            final JournalRequest_ originalJreq, final SearchExpressionList exprList, final DateRange coveredDateRange) {
        // This is the same predicate check as in createInstanceForModifiedRequest, but it is made
        // against the requested types of the original request.
        switch (TsiDbMetaRequest.getQueryHandlingModeForIndexEntryTypeFilter(originalJreq.getRequestedIndexEntryTypes())) {
            case PREDICATE:
                return null;
        }
        final Parameters params = createParameters(journalInfo, originalJreq, exprList);
        if (params == null) {
            return null;
        }
        JournalRequest_ jreq = originalJreq;
        // Narrow the request to the covered date range when it differs from the focus range
        if ((coveredDateRange != null) && !coveredDateRange.equals(originalJreq.getFocusRange())) {
            final DateRange coveredDateRange_ = coveredDateRange;
            // The original request is copied and not mutated, so a narrower focus range does not
            // leak back to the caller.
            jreq = (JournalRequest_) originalJreq.copy();
            Debug.explain.println("TsiDbMetaRequest: query for search using covered date range ",
                    coveredDateRange_);
            jreq.setFocusRange(coveredDateRange_);
        }
        final FqidPredicate fqidFilter = TsiDbChronRequest.getRequiredFilter(journalInfo, jreq);
        final EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
        final daterange dateRange = TsiDbChronRequest.createTightDateRange(jreq, mapping, fqidFilter);
        // A search lookup uses Integer.MAX_VALUE as the total maximum, so hits are not capped by
        // the request's upper bound.
        return new TsiDbNativeFulltextRequest(journalInfo,
                originalJreq, jreq,
                fqidFilter,
                dateRange, mapping,
                TsiDbEntriesRequest.SortOrder.forSdkSortOrder(jreq), Integer.MAX_VALUE,
                getProjectIdForHits(jreq),
                params);
    }

    private static final Parameters createParameters(
            final TsiDbJournalInfo journalInfo,
            final JournalRequest_ jreq, final SearchExpressionList exprList) {
        // This check comes first, so no terms are expanded and no fthits instance is used when the
        // index cannot answer.
        if (!fthits.indexIsAvailable()) {
            Debug.explain.println("TsiDbNativeFulltextRequest: cannot create fulltext query: index unavailable");
            return null;
        }
        // Include the expanded query function terms
        final List<String> terms = exprList.getExpandedFulltextExpressions();
        final fthits ft = new fthits();
        final SearchMode searchMode = getFtSearchMode(exprList, terms, ft);
        final fthits.FunctionType ftHitsMode = getNativeFtSearchMode(searchMode);
        if (ftHitsMode == null) {
            Debug.explain.println("TsiDbNativeFulltextRequest: cannot create fulltext query: unsupported search mode ",
                    searchMode);
            return null;
        }
        // The terms are copied into an immutable set, so duplicate expanded terms collapse into
        // one and later changes to the list do not affect the query.
        return new Parameters(ftHitsMode, ImmutableSet.<String>copyOf(terms));
    }

    public static final int getProjectIdForHits(
            final JournalRequest_ jreq) {
        // -1 is passed to the hit vector when the request is not limited to a single project.
        if (jreq.getOnlyProject() == null) {
            return -1;
        }
        return jreq.projectId();
    }

    private static final void debugHits(final Collection<Long> hits) {
        if (hits == null) {
            Debug.err.println("hitvector = NONE");
            return;
        }
        Debug.err.println("hitvector = ");
        final Iterator<Long> iter;
        // Adjacent duplicates can be flagged only for lists, because only a list keeps the order
        // the hits were added in. With ten hits where hit 4 equals hit 3, line 4 is marked
        // "duplicate!".
        if (hits instanceof List) {
            int i = 0;
            Long previous = null;
            for (iter = hits.iterator(); iter.hasNext(); i++) {
                final Long current = iter.next();
                boolean duplicated;
                if (previous != null) {
                    duplicated = Objects.equals(current, previous);
                } else {
                    duplicated = false;
                }
                Debug.err.println(i + " " + current + (duplicated ? "duplicate!" : ""));
                previous = current;
            }
        } else {
            for (final Long resultFqid : hits) {
                Debug.err.println(resultFqid);
            }
        }
    }

    /**
     * The collection is created on the first get() and the same instance is returned afterwards.
     * Each supplier therefore backs exactly one hit collection.
     */
    private static final class HitsCollectionBuilder<C extends Collection<Long>> implements Supplier<C> {
        /** The supplier of collection instances. */
        private final Supplier<C> collectionCreator;

        /**
         * The hits. This is only created if it is needed, i.e., the collection is only created
         * when {@link #get()} is invoked.
         * <p>
         * Every call to {@link #get()} returns the instance created on the first call.
         */
        private C hits;

        private HitsCollectionBuilder(final Supplier<C> collectionCreator) {
            this.collectionCreator = collectionCreator;
        }

        @Override
        public final C get() {
            if (this.hits == null) {
                this.hits = this.collectionCreator.get();
            }
            return this.hits;
        }
    }

    /** @return a list supplier that lazily creates a new list */
    private static final Supplier<? extends List<Long>> hitsListSupplier() {
        return new HitsCollectionBuilder<List<Long>>(ArrayList::new);
    }

    /** @return a set supplier that lazily creates a new set */
    private static final Supplier<? extends Set<Long>> hitsSetSupplier() {
        return new HitsCollectionBuilder<Set<Long>>(HashSet::new);
    }

    private TsiDbNativeFulltextRequest(final TsiDbJournalInfo journalInfo,
            final JournalRequest_ originalJreq, final JournalRequest_ jreq,
            final FqidPredicate fqidFilter, final daterange dateRange,
            final EntryMapping mapping,
            final TsiDbEntriesRequest.SortOrder sortOrder,
            final int totalMaxResults,
            final int projectId,
            final Parameters params) {
        super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder,
                totalMaxResults);
        this.projectId = projectId;
        this.params = params;
    }

    @Override
    public final String toString() {
        return "Fulltext:{" + this.params + ' ' + this.dateRange.toSdkString() + '}';
    }

    @Override
    public final EntryResultIterator<SimplestEntryResult> getResults() {
        final List<Long> filteredResults = this.getFilteredHits();
        // The hits are sorted in place before they are wrapped, so the iterator and the
        // covered-range supplier both see the chronological order.
        final int sdkSortOrder = sortChronologically(filteredResults);
        final Iterable<SimplestEntryResult> rawIterable = Iterables.transform(filteredResults,
                SimplestEntryResult::createInstance);
        return new SimpleEntryResultIterator<SimplestEntryResult>(rawIterable,
                this.jreq,
                this.jreq.getFocusRange(),
                sdkSortOrder,
                this.jreq.getMinResults(),
                filteredResults.size(),
                this.getCoveredDateRangeSupplierForChronologicalResults(filteredResults));
    }

    @Override
    public final RawResultSet getSearchResults() {
        // Search results use a set, so repeated fqids from the index are merged. getResults uses a
        // list and keeps them.
        return new RawResultSet(this.getHits(
                hitsSetSupplier(),
                TsiDbMeters.querySearchFulltext),
                this.toString());
    }

    /**
     * Uses the fulltext index to collect matching hits and then filters them by the entry
     * mapping, the date range and the fqid filter.
     *
     * @return the filtered hits
     */
    private final List<Long> getFilteredHits() {
        final List<Long> hits = this.getHits(
                hitsListSupplier(),
                TsiDbMeters.queryMainFulltext);
        if (hits == null) {
            // A failed lookup returns null from getHits. An empty list is returned here so that
            // callers receive no results rather than null.
            return new ArrayList<Long>(0);
        }
        // The filter order is: mapping first, then date, then the fqid filter. Each filter only
        // narrows the stream, so the order does not change the result.
        Stream<Long> hitsStream = hits.stream().filter(this.mapping::includeFqmessid);
        // Filter by date only without a minimum result count and with a bounded focus range
        if ((this.jreq.getMinResults() <= 0)
                && !this.jreq.getFocusRange().isAllTime()) {
            // A collapsed range holds no entries, but its equal start and end dates would still
            // let a hit dated exactly there through the inclusive date filter.
            if (this.dateRange.isEmpty()) {
                return new ArrayList<Long>(0);
            }
            hitsStream = hitsStream.filter(this.dateRange.getDateRangeFilter());
        }
        hitsStream = hitsStream.filter(this.fqidFilter::test);
        return hitsStream.collect(Collectors.toList());
    }

    /** Gets unfiltered hits, metering the lookup. */
    private final <C extends Collection<Long>> C getHits(final Supplier<C> collectionSupplier,
            final Meter meter) {
        final long meterNanos = meter.start();
        try {
            return this.getMergedHits(collectionSupplier);
        } catch (final IOException e) {
            Debug.logError(e, "Failed to retrieve hits for fulltext search " + this);
            return null;
        } finally {
            meter.end(meterNanos);
        }
    }

    private final <C extends Collection<Long>> C getMergedHits(final Supplier<C> collectionSupplier) throws IOException {
        final C hits = this.getMergedHitsImpl(collectionSupplier);
        if (Debug.ftsearch.enabled()) {
            debugHits(hits);
        }
        return hits;
    }

    private final <C extends Collection<Long>> C getMergedHitsImpl(final Supplier<C> collectionSupplier) throws IOException {
        // Returns unfiltered "raw" hits
        final C hits = collectionSupplier.get();
        final fthits ft = new fthits();
        ft.getHitVector(
                this.projectId,
                this.params.getTerms(),
                this.params.getNativeFtSearchMode(),
                hits);
        return hits;
    }
}
