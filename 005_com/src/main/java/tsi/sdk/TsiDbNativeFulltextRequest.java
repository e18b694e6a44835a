/*
 * Decides whether a parsed search expression can be answered from the native fulltext index and,
 * if so, runs it as a hit-vector query and exposes the hits as entry results. getFtSearchMode
 * sorts the expression into a SearchMode, getNativeFtSearchMode maps that mode to an AND or OR
 * index function or to null, and createParameters bundles that function with the expanded terms.
 * Each factory returns null when any of these steps rejects the expression. Once built, getResults
 * fetches hits into a list, filters and sorts them. getSearchResults fetches hits into a set for
 * the search lookup path.
 */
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

  /**
   * Function types that are safe to use by this filter.
   * <p>
   * These are function types that can be entirely executed in the search
   * that lookup an entry result using the native fulltext index.
   */
  public static final Set<tsi.eval.FunctionType> SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES = Sets
      .union(Sets.union(tsi.eval.FunctionType.CONTENT_TYPES, tsi.eval.FunctionType.BOOLEAN_BINARY_TYPES),
          Sets.union(tsi.eval.FunctionType.ITEM_TYPES,
              ImmutableSet.of(tsi.eval.FunctionType.EXPANSION)));

  /**
   * Only AND and OR have canExecuteAsQuery set to true. This matches getNativeFtSearchMode, which
   * yields a native function for those two modes and null for every other mode.
   */
  public enum SearchMode {
    UNSAFE_FUNCTIONS(false),

    NONE(false),

    REQUIRES_LITERAL(false),
    PREFIX_AND_SUFFIX(false),

    UNINDEXED_TERMS(false),

    AND(true),
    OR(true),

    OTHER(false);

    private final boolean canExecuteAsQuery;

    SearchMode(boolean canExecuteAsQuery) {
      this.canExecuteAsQuery = canExecuteAsQuery;
    }

    public final boolean canExecuteAsQuery() {
      return canExecuteAsQuery;
    }
  }

  /**
   * Immutable pair of the native AND/OR function and the expanded terms, built only by
   * createParameters once the mode is known to be usable; getMergedHitsImpl passes both straight
   * to the hit-vector lookup.
   */
  private static final class Parameters {
    private final fthits.FunctionType ftHitsMode;
    private final Set<String> terms;

    private Parameters(fthits.FunctionType ftHitsMode, Set<String> terms) {
      super();
      this.ftHitsMode = ftHitsMode;
      this.terms = terms;
    }

    public final fthits.FunctionType getNativeFtSearchMode() {
      return ftHitsMode;
    }

    public final Set<String> getTerms() {
      return terms;
    }

    @Override
    public final String toString() {
      return switch (ftHitsMode) {
        case OR -> "OR mode: {"
            + StringUtil.join(terms, ',')
            + "}";
        case AND -> "AND mode: {"
            + StringUtil.join(terms, ',')
            + "}";
      };
    }
  }

  /**
   * Determine the native fulltext search mode for the given expression
   * using its expanded fulltext terms.
   */
  public static SearchMode getFtSearchMode(SearchExpressionList exprList) {
    // The fthits instance here is used only to check whether each term can be queried in the
    // index.
    return getFtSearchMode(exprList, exprList.getExpandedFulltextExpressions(), new fthits());
  }

  /**
   * Determine the native fulltext search mode for the given expression.
   *
   * @param ft used to check whether each term can be queried in the index
   */
  public static SearchMode getFtSearchMode(SearchExpressionList exprList, List<String> terms,
      fthits ft) {
    // The checks run in a fixed order: a null or empty term list comes before everything, then
    // unsafe functions, then criteria used only in functions, literals and NOT, and only after
    // those are the individual terms inspected.
    if (CollectionsUtil.isNullOrEmpty(terms)) {
      return SearchMode.NONE; // no fulltext terms at all!
    } else if (!exprList.hasOnlyFunctions(SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES)
        && !exprList.hasOnlyFunctions(SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES_ALT)) {
      return SearchMode.UNSAFE_FUNCTIONS;
    } else if (exprList.getSuppliedFulltextExpressions().isEmpty()) {
      return SearchMode.NONE; // search criteria only used in functions
    } else if (exprList.requiresLiteral()) {
      return SearchMode.REQUIRES_LITERAL;
    } else if (exprList.hasNot) {
      return SearchMode.OTHER; // note: these will be possible but only with a slow path -- we don't have the means to do that
    } else {
      for (final String term : terms) {
        // The wildcard check comes before the index check, so a term with both a prefix and a
        // suffix wildcard rejects the whole expression even if the index could otherwise serve it.
        final SearchQuery.WildcardMode wildcardMode = SearchQuery.WildcardMode.getForQueryPart(term);
        if (SearchQuery.WildcardMode.PREFIX_AND_SUFFIX == wildcardMode) {
          // even single prefix or suffix won't work with the index
          return SearchMode.PREFIX_AND_SUFFIX;
        }

        final fthits.QueryableStatus status = ft.getQueryableStatus(term);
        if (status.isSupported()) {
          // Without OR, one supported term is enough to run an AND query and ends the scan; with
          // OR every term must be supported, so the loop keeps checking.
          if (exprList.hasOr) {
            // with OR clauses every term has to be indexed, so keep checking
            continue;
          } else {
            return SearchMode.AND; // we will be doing only ANDs
          }
        } else {
          // this term is not queryable
          if (exprList.hasOr) {
            // With OR, a single unsupported term rejects the expression at once.
            Debug.explain.println("TsiDbNativeFulltextRequest: cannot create OR fulltext query: term '" + term
                + "' is not supported (" + status + ")");
            return SearchMode.UNINDEXED_TERMS; // if there are OR clauses, then all the terms have to be indexed...
          } else {
            // Without OR, the unsupported term is skipped and the scan goes on looking for any
            // supported term.
            Debug.explain.println("TsiDbNativeFulltextRequest: fulltext query term '" + term
                + "' is not supported (" + status + ")");
            // there are no OR clauses, so we can continue to test whether this expression can be done with AND
            continue;
          }
        }
      }

      // Reaching this point with OR means no term was rejected, so every term is indexed; without
      // OR it means none was. Example: terms [a, b] with no OR, where only b is indexed, return
      // AND at b; the same terms joined by OR return UNINDEXED_TERMS at a.
      if (exprList.hasOr) {
        return SearchMode.OR; // all the terms are indexed
      }

      Debug.explain.println(
          "TsiDbNativeFulltextRequest: cannot create AND fulltext query: no terms were supported");
      return SearchMode.UNINDEXED_TERMS; // none of the terms were supported
    }
  }

  /**
   * For a given {@link SearchMode}, return a native {@link fthits.FunctionType}
   * or <code>null</code> if the expression cannot be executed as a query.
   */
  public static final fthits.FunctionType getNativeFtSearchMode(SearchMode searchMode) {
    // Every mode other than AND and OR logs why the index is skipped and yields null, which
    // createParameters treats as rejecting the expression.
    return switch (searchMode) {
      case UNSAFE_FUNCTIONS -> {
        Debug.eval.println(
            "Native FT search: FT-unsafe functions; not attempting to use fulltext index to resolve search expression.");
        yield null;
      }
      case NONE -> {
        Debug.eval.println("Native FT search: No FT functions/terms.");
        yield null;
      }
      case REQUIRES_LITERAL -> {
        Debug.eval.println(
            "Native FT search: Requires literal; not attempting to use fulltext index to resolve search expression.");
        yield null;
      }
      case PREFIX_AND_SUFFIX -> {
        Debug.eval.println(
            "Native FT search: Requires prefix+suffix; not attempting to use fulltext index to resolve search expression.");
        yield null;
      }
      case UNINDEXED_TERMS -> {
        Debug.eval.println(
            "Native FT search: fulltext search cannot use the fulltext index (unindexed terms).");
        yield null;
      }
      case AND -> {
        Debug.eval.println(
            "Native FT search: using fulltext index with AND to resolve search (No ORs or NOTs -- should be very fast).");
        yield fthits.FunctionType.AND;
      }
      case OR -> {
        Debug.eval.println(
            "Native FT search: using fulltext index with OR to resolve search expression (ORs but no NOTs -- should be fast unless the terms are very common).");
        yield fthits.FunctionType.OR;
      }
      case OTHER -> {
        Debug.eval.println(
            "Native FT search: fulltext search cannot use the fulltext index (\"slow\" search).");
        yield null;
      }
    };
  }

  /**
   * Returns null when the request has no evaluator, when index entry types must be handled as a
   * predicate, or when createParameters rejects the expression.
   */
  public static final TsiDbNativeFulltextRequest createInstanceForModifiedRequest(final TsiDbJournalInfo journalInfo,
      JournalRequest_ jreq) {
    final Evaluator eval = jreq.evaluator();
    if (eval == null) {
      return null;
    }
    switch (TsiDbMetaRequest.getQueryHandlingModeForIndexEntryTypeFilter(jreq)) {
    case PREDICATE:
      return null;
    default:
      break;
    }
    final Parameters params = createParameters(
        journalInfo, jreq, eval.getSearchExpressions());
    if (params == null) {
      return null;
    }
    final JournalRequest_ originalJreq = jreq;
    // The filter is built from the original request before the child request clears its authors
    // and index entry type names, so it is computed while those settings are still present.
    final FqidPredicate fqidFilter = TsiDbChronRequest.getRequiredFilter(journalInfo, originalJreq);
    jreq = jreq.getOrCreateChildRequest();
    jreq.setRequestedAuthors(null);
    jreq.setRequestedIndexEntryTypeNames(null);
    jreq = getJournalRequestAdjustedForNextChunk(jreq, "TsiDbNativeFulltextRequest");
    // The mapping and the tight date range come from the chunk-adjusted child request, not from
    // the original request.
    final EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
    final daterange dateRange = createTightDateRange(jreq, mapping, fqidFilter);
    return new TsiDbNativeFulltextRequest(
        journalInfo, originalJreq, jreq, fqidFilter,
        dateRange, mapping, SortOrder.forSdkSortOrder(jreq),
        TsiDbEntriesRequest.getTotalMaxUpperBound(jreq), getProjectIdForHits(jreq), params);
  }

  /**
   * Unlike the modified-request factory, this path keeps the caller's request unless its focus
   * range has to change, and it imposes no cap on results (Integer.MAX_VALUE).
   */
  public static final TsiDbNativeFulltextRequest createInstanceForSearchLookup(final TsiDbJournalInfo journalInfo,
      final JournalRequest_ originalJreq, final SearchExpressionList exprList,
      final DateRange coveredDateRange) {
    switch (TsiDbMetaRequest.getQueryHandlingModeForIndexEntryTypeFilter(
        originalJreq.getRequestedIndexEntryTypes())) {
    case PREDICATE:
      return null;
    default:
      break;
    }
    final Parameters params = createParameters(
        journalInfo, originalJreq, exprList);
    if (params == null) {
      return null;
    }
    JournalRequest_ jreq = originalJreq;
    // A copy is made so the caller's request keeps its own focus range; a null covered range, or
    // one equal to the focus range, leaves the original request in use.
    if (coveredDateRange != null && !coveredDateRange.equals(originalJreq.getFocusRange())) {
      /*
       * The originalJreq has potentially too big a focus range because it is using the search range.
       * The search used coveredDateRange to calculate its results.
       * We need to use that to limit the range we query by hits.
       */
      jreq = (JournalRequest_) originalJreq.copy();
      Debug.explain.println("TsiDbMetaRequest: query for search using covered date range ", coveredDateRange);
      jreq.setFocusRange(coveredDateRange);
    }
    final FqidPredicate fqidFilter = TsiDbChronRequest.getRequiredFilter(journalInfo, jreq);
    final EntryMapping mapping = EntryMapping.createDefaultInstance(jreq);
    // The tight date range is computed from the adjusted request, so it follows the covered range
    // whenever one was applied.
    final daterange dateRange = TsiDbChronRequest.createTightDateRange(jreq, mapping, fqidFilter);
    return new TsiDbNativeFulltextRequest(
        journalInfo, originalJreq, jreq, fqidFilter,
        dateRange, mapping, SortOrder.forSdkSortOrder(jreq),
        Integer.MAX_VALUE, getProjectIdForHits(jreq), params);
  }

  private static final Parameters createParameters(final TsiDbJournalInfo journalInfo, final JournalRequest_ jreq,
      final SearchExpressionList exprList) {
    // Index availability is checked before any term analysis, so an unavailable index rejects
    // every expression.
    if (!fthits.indexIsAvailable()) {
      Debug.explain.println("TsiDbNativeFulltextRequest: cannot create fulltext query: index unavailable");
      return null;
    } else {
      final List<String> terms = exprList.getExpandedFulltextExpressions();
      final fthits ft = new fthits();
      final SearchMode searchMode = getFtSearchMode(exprList, terms, ft);
      final fthits.FunctionType ftHitsMode = getNativeFtSearchMode(searchMode);
      if (ftHitsMode == null) {
        Debug.explain.println(
            "TsiDbNativeFulltextRequest: cannot create fulltext query: unsupported search mode ",
            searchMode);
        return null;
      }
      // The terms are copied into an immutable set, so duplicate terms collapse and later changes
      // to the list do not reach the query.
      return new Parameters(ftHitsMode, ImmutableSet.copyOf(terms));
    }
  }

  /**
   * Get the project ID that should be used with the hit vector request.
   * <p>
   * We use the project restriction if there is exactly one project; otherwise
   * we do not use a project restriction (-1).
   */
  public static final int getProjectIdForHits(JournalRequest_ jreq) {
    return jreq.getOnlyProject() == null ? -1 : jreq.projectId();
  }

  private static final void debugHits(Collection<Long> hits) {
    if (hits == null) {
      Debug.err.println("hitvector = NONE");
    } else {
      Debug.err.println("hitvector = ");
      // For lists, consecutive equal values are flagged so that duplicate hits in the ordered
      // vector stand out; a set cannot hold duplicates, so its members are only printed.
      if (hits instanceof List) {
        final Iterator<Long> iter = hits.iterator();
        Long previous = null;
        int i = 0;
        while (iter.hasNext()) {
          final Long current = iter.next();
          final boolean duplicated = previous != null ? Objects.equals(current, previous) : false;
          Debug.err.println(i + " " + current + (duplicated ? "duplicate!" : ""));
          previous = current;
          ++i;
        }
      } else {
        for (Long resultFqid : hits) {
          Debug.err.println(resultFqid);
        }
      }
    }
  }

  /**
   * Creates the collection lazily on the first get and returns that same instance afterwards, so
   * all calls to get within one fetch share a single collection.
   */
  private static final class HitsCollectionBuilder<C extends Collection<Long>> implements Supplier<C> {

    private final Supplier<C> collectionCreator;
    private C hits;

    private HitsCollectionBuilder(final Supplier<C> collectionCreator) {
      super();
      this.collectionCreator = collectionCreator;
    }

    @Override
    public final C get() {
      if (hits == null) {
        hits = collectionCreator.get();
      }
      return hits;
    }
  }

  /**
   * Each call returns a new builder, so every fetch fills its own collection.
   */
  private static final Supplier<? extends List<Long>> hitsListSupplier() {
    return new HitsCollectionBuilder<>(ArrayList::new);
  }

  private static final Supplier<? extends Set<Long>> hitsSetSupplier() {
    return new HitsCollectionBuilder<>(HashSet::new);
  }

  /**
   * The project restriction for the hit vector, -1 for none, as chosen by getProjectIdForHits.
   */
  private final int projectId;

  private final Parameters params;

  private TsiDbNativeFulltextRequest(TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq, JournalRequest_ jreq,
      FqidPredicate fqidFilter, daterange dateRange, EntryMapping mapping, SortOrder sortOrder, int totalMaxResults,
      int projectId, Parameters params) {
    super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping, sortOrder, totalMaxResults);
    this.projectId = projectId;
    this.params = params;
  }

  @Override
  public final String toString() {
    return "Fulltext:{"
      + params
      + " " + dateRange.toSdkString() + "}";
  }

  @Override
  public final EntryResultIterator<SimplestEntryResult> getResults() {
    // Hits are fetched again on every call; nothing is cached between calls.
    final List<Long> filteredResults = getFilteredHits();
    // The sort order returned here, not the request's, is handed to the iterator, and the size of
    // the filtered list serves as its upper bound.
    int sortOrder = sortChronologically(filteredResults);
    final Iterable<SimplestEntryResult> rawIterable = Iterables.transform(filteredResults,
        SimplestEntryResult::createInstance);
    return new SimpleEntryResultIterator<>(rawIterable,
        this.jreq,
        this.jreq.getFocusRange(),
        sortOrder, this.jreq.getMinResults(), filteredResults.size(),
        getCoveredDateRangeSupplierForChronologicalResults(filteredResults));
  }

  @Override
  public final RawResultSet getSearchResults() {
    // The search lookup collects into a HashSet, which drops duplicate fqids and any order, and it
    // is metered separately from the main query.
    return new RawResultSet(getHits(hitsSetSupplier(), TsiDbMeters.querySearchFulltext), toString());
  }

  private final List<Long> getFilteredHits() {
    List<Long> hits = getHits(hitsListSupplier(), TsiDbMeters.queryMainFulltext);
    // A failed fetch, which getHits reports as null, becomes an empty result rather than an error.
    if (hits == null) {
      return new ArrayList<Long>(0);
    }
    // The filters run in order: the mapping first, then the optional date range, then the fqid
    // filter.
    Stream<Long> hitsStream = hits.stream()
        .filter(mapping::includeFqmessid);
    // The date filter is skipped when the request asks for a minimum number of results or covers
    // all time. Example: minResults 0 with a one-month focus range drops hits outside dateRange;
    // minResults 10 keeps them.
    if (jreq.getMinResults() <= 0 && !jreq.getFocusRange().isAllTime()) {
      hitsStream = hitsStream.filter(dateRange.getDateRangeFilter());
    }
    hitsStream = hitsStream.filter(fqidFilter::test);
    return hitsStream.collect(Collectors.toList());
  }

  private final <C extends Collection<Long>> C getHits(Supplier<C> collectionSupplier, Meter meter) {
    final long termMeterStart = meter.start();
    // An IOException is logged and turned into a null result, and the meter is stopped in every
    // case.
    try {
      return getMergedHits(collectionSupplier);
    } catch (IOException e) {
      Debug.logError(e, "Failed to retrieve hits for fulltext search " + this);
      return null;
    } finally {
      meter.end(termMeterStart);
    }
  }

  private final <C extends Collection<Long>> C getMergedHits(Supplier<C> collectionSupplier)
      throws IOException {
    final C hits = getMergedHitsImpl(collectionSupplier);
    // The debug dump runs only when the ftsearch channel is enabled.
    if (Debug.ftsearch.enabled()) {
      debugHits(hits);
    }
    return hits;
  }

  private final <C extends Collection<Long>> C getMergedHitsImpl(Supplier<C> collectionSupplier)
      throws IOException {
    // getHitVector fills the supplied collection, so the collection's type decides whether
    // duplicates and order are kept.
    final C hits = collectionSupplier.get();
    fthits ft = new fthits();
    ft.getHitVector(projectId, params.getTerms(), params.getNativeFtSearchMode(), hits);
    return hits;
  }

}
