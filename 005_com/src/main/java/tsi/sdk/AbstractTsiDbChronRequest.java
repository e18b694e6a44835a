package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.EntryResult;
import core.traction.sdk.iter.EntryResultIterator;
import core.traction.sdk.iter.SimpleEntryResultIterator;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ArrayUtils;

import tsi.admin.TsiDbJournalInfo;
import tsi.config.ConfigurationManager;
import tsi.config.IndexEntryTypeFactory_;
import tsi.daterange;

/**
 * Common implementation details for the iteration logic of {@link TsiDbEntriesRequest}
 * s that retrieve FQIDs in chronological or reverse chronological (date) order.
 * Implementations need to provide:
 * <ul>
 * <li>a main {@link #createResult(Long) factory method} for {@link EntryResult}
 * s</li>
 * <li>a {@link #fqidIterator() supplier} for (raw) FQIDs</li>
 * </ul>
 */
public abstract class AbstractTsiDbChronRequest<R extends EntryResult>
    extends AbstractTsiDbEntriesRequest<R> {

  protected static final QueryHandlingMode getQueryHandlingModeForIndexEntryTypeFilter(
      JournalRequest_ jreq) {
    // A null set means no type filter was requested; an empty set means nothing can match.
    Set<IndexEntryType> types = jreq.getRequestedIndexEntryTypes();

    if(types == null) {
      return QueryHandlingMode.NO_OP;
    }

    if(types.isEmpty()) {
      return QueryHandlingMode.EMPTY;
    }

    final IndexEntryTypeFactory_ indexEntryTypeFactory = ConfigurationManager.getIndexEntryTypes();

    for(IndexEntryType indexType : types) {
      // One queryable type is enough to make the query executable; types of any other filter type
      // are skipped.
      switch(indexEntryTypeFactory.getQueryableFilterType(indexType)) {
        case HIDDEN_NORMAL:
        case NORMAL:
        case EITHER:
          return QueryHandlingMode.EXECUTABLE;
        default:
          // keep looking
          continue;
      }
    }
    // not found
    return QueryHandlingMode.EMPTY;
  }


  /**
   * Combines the requested authors filter with an index entry type filter:
   * the requested types if the request has a type filter, otherwise the
   * filter for unrequested special types, given "normal" and "system".
   */
  protected static final FqidPredicate getRequestFilterForNormalTargets(
      TsiDbJournalInfo journalInfo, JournalRequest_ originalJreq) {
    FqidPredicate authorsFilter = EntryFilters.getRequestedAuthorsFilter(journalInfo, originalJreq);
    FqidPredicate typesFilter;
    if(originalJreq.hasIndexEntryTypeFilter()) {
      typesFilter = EntryFilters.getRequestedIndexTypesFilter(journalInfo, originalJreq);
    } else {
      // "normal" and "system" are passed as the types given, so only unrequested special types are
      // filtered out.
      typesFilter = EntryFilters.getUnrequestedSpecialIndexEntryTypeFilter(journalInfo, originalJreq,
          ImmutableSet.of("normal", "system"));
    }
    // An FQID must pass both the type filter and the authors filter.
    return typesFilter.and(authorsFilter);
  }

  /**
   * The {@link Iterable iterable} for this class's raw results, created from
   * {@link AbstractTsiDbChronRequest#fqidIterator() FQIDs} via
   * {@link AbstractTsiDbChronRequest#createResult(Long)}.
   */
  protected final class RawResultsIterable implements Iterable<R> {
  
    private RawResultsIterable() {
    }
  
  
    @Override
    @Nonnull
    public final Iterator<R> iterator() {
      // Transforms lazily: fqidIterator() is called again and results are created on each
      // iterator() call.
      Iterator<R> ret = Iterators.transform(fqidIterator(),
          AbstractTsiDbChronRequest.this::createResult);
      if(shouldFilterNullResults()) {
        // Only done when a subclass allows createResult to return null; otherwise null results
        // pass through.
        ret = Iterators.filter(ret, Objects::nonNull);
      }
      return ret;
    }
  }


  /**
   * see {@link AbstractTsiDbEntriesRequest#AbstractTsiDbEntriesRequest(TsiDbJournalInfo, JournalRequest_, JournalRequest_, FqidPredicate, daterange, EntryMapping, SortOrder, int)}
   */
  public AbstractTsiDbChronRequest(TsiDbJournalInfo journalInfo,
      JournalRequest_ originalJreq, JournalRequest_ jreq,
      FqidPredicate fqidFilter, daterange dateRange, EntryMapping mapping,
      SortOrder sortOrder, int totalMaxResults) {
    super(journalInfo, originalJreq, jreq, fqidFilter, dateRange, mapping,
        sortOrder, totalMaxResults);
  }


  /**
   * calls {@link #getQueryTypeName()} and {@link #getParamsString()},
   * and appends the {@link #dateRange date range's} {@link daterange#toSdkString()
   * SDK string}, all in braces after the type name
   *
   * @return a very basic string description of this request, to allow it
   *         to be distinguished in logs (possibly by a human reader)
   */
  @Override
  public final String toString() {
    // For example "Chron:{[a, b];[3];null 2020...}" for types a and b, project 3, and no author
    // filter.
    return getQueryTypeName() + ":{" +getParamsString() + " " +
        dateRange.toSdkString() + "}";
  }


  private final String getParamsString() {
    // Missing type names print "(none)"; the project set is never null, so it prints "[]" when
    // empty.
    return ArrayUtils.toString(jreq.getRequestedIndexEntryTypeNames(), "(none)") + ';' +
        Objects.toString(getProjectIds(), "(none)") + ';' +
        Objects.toString(getAuthorIds(), "(none)");
  }


  private final Set<Integer> getProjectIds() {
    Set<Integer> ret = new LinkedHashSet<>();
    jreq.getProjectsAsSet().stream()
        .map(p -> p.getId())
        .forEach(ret::add);
    return ret;
  }


  private final Set<Integer> getAuthorIds() {
    Set<User> authors = jreq.getRequestedAuthors();

    if(authors == null) {
      // Null means no author filter, and is kept distinct from an empty set so the log shows
      // "(none)".
      return null;
    }

    Set<Integer> ret = new LinkedHashSet<>();
    authors.stream()
        .map(u -> u.getId())
        .forEach(ret::add);
    return ret;
  }


  /**
   * {@inheritDoc}
   * <p>
   * specifically, one which starts with an iterator which uses a chronologically
   * ordered {@link #fqidIterator() iterator} of raw results, and
   * then derives new results via an internal {@link #createResult(Long)} method.
   */
  @Override
  public final EntryResultIterator<R> getResults() {

    // Only the construction of the iterable is metered here; the iteration itself is not.
    RawResultsIterable rawResults = getRawResultsIterable();

    // the creation of the iterable is individually instrumented, no need to
    // perform the same aggregate metering as with the iterator
    return new SimpleEntryResultIterator<>(rawResults, jreq,
        originalJreq.getFocusRange(), getSdkSortOrder(),
        jreq.getMinResults(), getSizeBound(), getCoveredDateRangeProvider());
  }


  /**
   * @throws UnsupportedOperationException always
   */
  @Override
  public RawResultSet getSearchResults() {
    throw new UnsupportedOperationException();
  }


  /**
   * Maps the internal flag indicating how chronological order should be handled
   * into the SDK sort order for results of this request.
   *
   * @return 2 (reverse chronological) if descending, otherwise 1 (chronological)
   */
  protected int getSdkSortOrder() {
    if(sortOrder.shouldUseDescendingIfSortingChronologically()) {
      // These values must match sortChronologically, which returns the same 2 and 1.
      return 2;
    } else {
      return 1;
    }
  }


  /**
   * @return true iff instances of this class should traverse the base result
   *         (raw FQID) lists in reverse (descending) order
   *
   * @see #getSdkSortOrder()
   */
  protected final boolean shouldGenerateDescendingOrderResults() {
    if(sortOrder.shouldUseDescendingIfSortingChronologically()) {
      return true;
    } else {
      return false;
    }
  }


  /**
   * Supplies the raw FQIDs from which results are created.
   */
  protected abstract Iterator<Long> fqidIterator();


  /**
   * Returns a chronological or reverse chronological (based on
   * {@link #shouldGenerateDescendingOrderResults()}) FQID iterator over the
   * {@link EntryMapping mapping} for the {@link #dateRange date range}, filtered
   * by the {@link #fqidFilter extra filter} and metered by
   * {@link #getBaseFqidIteratorMeter()}.
   */
  protected final Iterator<Long> baseFqidIterator() {

    boolean descending = shouldGenerateDescendingOrderResults();

    Debug.explain.println(getClass().getSimpleName(), ": setting up ",
        descending ? "reverse chron" : "chron",
        " results for ", dateRange.toSdkString(),
        " via ", mapping);

    // Descending order and the extra FQID filter are applied by the mapping itself.
    return mapping.getFqidIterator(dateRange, descending, fqidFilter,
        getBaseFqidIteratorMeter());
  }


  protected abstract String getQueryTypeName();


  /**
   * @return the focus range of the modified journal request, as a string
   */
  protected String getQueryFocusRangeString() {
    return jreq.getFocusRange().toString();
  }


  /**
   * Provides the date range covered by the results of this request.
   */
  protected abstract Supplier<DateRange> getCoveredDateRangeProvider();


  /**
   * Implementations will create actual {@link EntryResult}s for raw FQIDs
   * with this method.
   */
  protected abstract R createResult(Long fqid);


  /**
   * Implementations will return a {@link Meter} that measures the setup
   * of the raw results iterable.
   */
  protected abstract Meter getRawResultsSetupMeter();


  /**
   * Implementations will return a {@link Meter} passed to the mapping's
   * FQID iterator in {@link #baseFqidIterator()}.
   */
  protected abstract Meter getBaseFqidIteratorMeter();


  /**
   * @return whether {@code null} results from {@link #createResult(Long)}
   *         are filtered out
   */
  protected boolean shouldFilterNullResults() {
    return false;
  }


  private final int getSizeBound() {
    return mapping.getResultsUpperSizeBound(dateRange);
  }


  /**
   * creates the raw results iterable, metered by {@link #getRawResultsSetupMeter()}
   */
  private final RawResultsIterable getRawResultsIterable() {

    Meter meter = getRawResultsSetupMeter();

    long meterStartNanos = meter.start();

    try {
      // The iterable is cheap to build; FQIDs are only fetched when iterator() is called.
      return new RawResultsIterable();
    } finally {
      // The meter is closed in a finally block, so it ends even if construction throws.
      meter.end(meterStartNanos);
    }
  }

}
