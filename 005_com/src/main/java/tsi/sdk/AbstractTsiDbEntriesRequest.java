package tsi.sdk;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.sdk.EntryResult;
import core.traction.sdk.util.AbstractEntryPredicate;
import core.traction.sdk.util.EntryFilters;
import core.traction.sdk.util.FqidPredicate;

import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import tsi.admin.TsiDbJournalInfo;
import tsi.atom.TsiDbProject;
import tsi.daterange;
import tsi.eval.Evaluator;
import tsi.eval.FunctionType;
import tsi.tsiDb;

/**
 * Common state and helpers for {@link TsiDbEntriesRequest} implementations.
 */
public abstract class AbstractTsiDbEntriesRequest<R extends EntryResult> implements
    TsiDbEntriesRequest<R> {

  // all function types except OR and NOT
  public static final Set<FunctionType> SEARCH_TO_MAIN_QUERY_SAFE_FUNCTION_TYPES_ALT =
      ImmutableSet.copyOf(EnumSet.complementOf(EnumSet.of(FunctionType.OR, FunctionType.NOT)));

  public static final daterange getUseDateRange(JournalRequest_ jreq) {
    final int min = jreq.getMinResults();
    daterange range = daterange.createDefaultInstance(jreq);
    // With a minimum result count, the range reaches back to the start of time so that enough
    // results can be found before the focus begin.
    if(min > 0 && !jreq.getFocusRange().isAllTime()) {
      range = range.createRangeExtendedToStartOfTime();
    }
    return range;
  }


  /**
   * Returns the request's date range, tightened by the passed
   * {@link EntryMapping mapping} and {@link FqidPredicate FQID filter}.
   */
  public static final daterange createTightDateRange(JournalRequest_ jreq,
      EntryMapping mapping, FqidPredicate fqidFilter) {

    daterange tightRange = getUseDateRange(jreq);
    // This mutates tightRange in place.
    applyMappingToDateRange(tightRange, mapping, fqidFilter);
    return tightRange;
  }


  /**
   * Similar to {@link #createTightDateRange(JournalRequest_, EntryMapping, FqidPredicate)},
   * but starts from the given SDK date range.
   */
  public static final daterange createTightDateRange(DateRange sdkDateRange,
      EntryMapping mapping, FqidPredicate fqidFilter) {
    final daterange tightRange = new daterange(sdkDateRange);
    applyMappingToDateRange(tightRange, mapping, fqidFilter);
    return tightRange;
  }


  public static final daterange createDateRange(JournalRequest_ jreq,
      EntryMapping mapping) {
    final daterange range = getUseDateRange(jreq);
    // Unlike createTightDateRange, no FQID filter is applied when converting the range.
    mapping.cvtDateRange(range);
    return range;
  }


  public static final EntryMapping createAccessProjectsEntryMapping(JournalRequest_ jreq) {
    // Only TSI projects from the access list are used; any other project types are dropped.
    return EntryMapping.createInstance(getAccessProjects(jreq.ctx), jreq.getRequestModerationParameters());
  }


  public static final Set<TsiDbProject> getAccessProjects(Context_ ctx) {
    return getProjects(ctx.getProjects().getAccess());
  }


  /**
   * Static helper method.
   *
   * @return an ordered Set of only the TSI projects from the parameter
   */
  public static final Set<TsiDbProject> getProjects(Project[] projects) {
    Set<TsiDbProject> access = new LinkedHashSet<>();

    for(Project proj : projects) {
      // Entries that are not TsiDbProject cast to null and are skipped; LinkedHashSet keeps the
      // first occurrence and its order.
      CollectionsUtil.addIfNotNull(ObjectsUtil.castIfAssignmentCompatible(proj, TsiDbProject.class),
          access);
    }

    return access;
  }


  /**
   * Mutates the passed range according to the mapping, applying the FQID filter.
   */
  public static final void applyMappingToDateRange(daterange range,
      EntryMapping mapping, FqidPredicate fqidFilter) {
    mapping.cvtDateRange(range, fqidFilter, true);
  }


  public static final DateRange getCoveredDateRange(EntryMapping mapping, daterange tightRange) {
    return TsiDbEntryIterators.createCoveredDateRange(
        tightRange.getFirstResult(mapping),
        tightRange.getLastResult(mapping),
        false,
        tightRange::getCurrentDate);
  }


  /**
   * returns either the parameter (if the simplifier leaves its evaluator
   * unchanged) or a child request whose search is set to the simplified
   * evaluator, or cleared if the simplified evaluator is {@code null} or has
   * a known value.
   */
  public static final JournalRequest_ getJournalRequestWithSimplifiedSearch(
      JournalRequest_ jreq, Function<Evaluator, Evaluator> evalSimplifier) {
    final Evaluator eval = jreq.evaluator();
    final Evaluator updatedEval = evalSimplifier.apply(eval);

    // Compared by reference: a simplifier reports "no change" by returning the same instance.
    if(eval == updatedEval) {
      return jreq;
    }

    jreq = jreq.getOrCreateChildRequest();
    // A known value means the search is constant, so the search is cleared; it is not marked
    // active.
    if(updatedEval == null ||
        updatedEval.getKnownValue() != null) {
      jreq.setSearch((SearchExpression_) null);
    } else {
      jreq.setSearch(SearchExpression_.createInstance(updatedEval));
      jreq.setSearchActive(true);
    }
    return jreq;
  }


  /**
   * If the basic request parameters yield a search expression, adds it to the
   * search of a child request (created if necessary) and sets
   * {@link JournalRequest_#setSearchActive(boolean)} to {@code true}.
   *
   * @param jreq the journal request to be adjusted
   */
  public static final JournalRequest_ getJournalRequestWithBasicParametersAppliedAsSearch(
      JournalRequest_ jreq) {
    SearchExpression_ search = SearchExpression_.createInstanceForBasicRequestParameters(jreq);

    if(search == null) {
      return jreq;
    }

    // A child request is used so that the caller's request is left unmodified.
    jreq = jreq.getOrCreateChildRequest();
    jreq.addConjunctionOrSetSearch(search);
    jreq.setSearchActive(true);
    return jreq;
  }


  /**
   * @param debugName name used in debug output
   */
  public static final JournalRequest_ getJournalRequestAdjustedForNextChunk(JournalRequest_ jreq, String debugName) {
    final DateRange offsetDateRange = getOffsetDateRange(jreq, debugName);

    if(offsetDateRange == null) {
      return jreq;
    }

    jreq = jreq.getOrCreateChildRequest();

    jreq.setFocusRange(offsetDateRange);

    final int offset = jreq.getResultsOffset();
    // The offset is covered by the new focus range, so it is subtracted from the max; for example,
    // max 50 and offset 20 give 30 with offset 0.
    final int newMax = jreq.getMaxResults() - offset;
    Debug.explain.println(debugName,
        ": using offset focus range ", offsetDateRange,
        ", ignoring offset ", offset,
        "; new max = ", newMax);

    jreq.setMaxResults(newMax);
    jreq.setResultsOffset(0);

    final int min = jreq.getMinResults();
    if(min > 0) {
      // The minimum is clamped at 0, so min 10 with offset 20 gives 0.
      jreq.setMinResults(Math.max(0, min - offset));
    }

    return jreq;
  }


  /**
   * Computes a focus range starting after (ascending) or ending at (descending)
   * the date of the request's previous chunk last result.
   *
   * @param debugName name used in debug output
   * @return a new date range, or {@code null} if the request has no previous
   *         chunk last result, an unsupported sort order, or an invalid or
   *         unrecognized last result FQID
   */
  private static final DateRange getOffsetDateRange(JournalRequest_ jreq, String debugName) {
    String lastResultFqidStr = jreq.getPreviousChunkLastResultId();

    if(lastResultFqidStr == null) {
      return null;
    }

    boolean descending;

    switch(jreq.getSortOrder()) {
      // These sort order codes count as descending, and the codes in the next group as ascending;
      // any other code gets no chunk offset.
      case 0:
      case 2:
      case 6:
      case 22:
        descending = true;
        break;

      case 1:
      case 7:
      case 21:
        descending = false;
        break;

      default:
        return null;
    }

    long lastResultFqid = NativeTypeConversion.stringToLong(lastResultFqidStr, -1);

    if(lastResultFqid < 0) {
      Debug.logWarning(debugName
          + ": ignoring invalid previous chunk last result FQID "
          + lastResultFqidStr);
      return null;
    }

    // A negative raw date means the FQID is not known to the database.
    long lastResultRawDate = tsiDb.Meta.getEntryDateRaw(lastResultFqid);

    if(lastResultRawDate < 0) {
      Debug.explain.println(debugName,
          ": ignoring unrecognized previous chunk last result FQID ",
          lastResultFqid);
      return null;
    }

    if(descending) {
      Date lastResultDate = new Date(lastResultRawDate);
      Debug.explain.println(debugName,
          ": previous chunk last result FQID ", lastResultFqid, " => ",
          lastResultDate);
      // The end date is the last result's date itself, so entries that share that millisecond can
      // appear again.
      return new StandardDateRange(jreq.getFocusRange().getBeginDate(), lastResultDate);
    } else {
      // next ascending millisecond (bump up date to next millisecond)
      Date lastResultDate = new Date(lastResultRawDate + 1L);
      Debug.explain.println(debugName,
          ": previous chunk last result FQID ", lastResultFqid, " => ",
          lastResultDate);
      return new StandardDateRange(lastResultDate, jreq.getFocusRange().getEndDate());
    }
  }


  protected final TsiDbJournalInfo journalInfo;
  protected final JournalRequest_ originalJreq;
  protected final JournalRequest_ jreq;
  protected final FqidPredicate fqidFilter;
  protected final EntryMapping mapping;
  protected final daterange dateRange;
  protected final SortOrder sortOrder;
  protected final int totalMaxResults;


  /**
   * @param originalJreq the original journal request for this request
   * @param jreq the modified journal request
   * @param mapping the result fqid mapping
   */
  public AbstractTsiDbEntriesRequest(final TsiDbJournalInfo journalInfo, final JournalRequest_ originalJreq,
      final JournalRequest_ jreq, final FqidPredicate fqidFilter, final daterange dateRange,
      final EntryMapping mapping, final SortOrder sortOrder, final int totalMaxResults) {
    this.journalInfo = journalInfo;
    this.originalJreq = originalJreq;
    this.jreq = jreq;
    this.fqidFilter = fqidFilter;
    this.dateRange = dateRange;
    this.mapping = mapping;
    this.sortOrder = sortOrder;
    this.totalMaxResults = totalMaxResults;
  }


  /**
   * @return the parameter passed to the constructor
   */
  @Override
  public final TsiDbJournalInfo getJournalInfo() {
    return journalInfo;
  }


  /**
   * @return the parameter passed to the constructor
   */
  @Override
  public final JournalRequest_ getOriginalJournalRequest() {
    return originalJreq;
  }


  /**
   * @return the modified journal request passed to the constructor
   */
  @Override
  public final JournalRequest_ getModifiedJournalRequest() {
    return jreq;
  }


  /**
   * Sorts passed results in chronological or reverse chronological (date) order, depending on the
   * sort order configured by {@link #sortOrder the request}, and returns the
   * SDK sort order: 2 for reverse chronological, 1 for chronological.
   */
  protected final int sortChronologically(List<Long> results) {
    // The sort is done in place, and the return value matches getSdkSortOrder's 2 and 1.
    if(sortOrder.shouldUseDescendingIfSortingChronologically()) {
      tsiDb.Meta.sortFqidsReverseChronologicallyByEntryCreationDate(results);
      return 2;
    } else {
      tsiDb.Meta.sortFqidsChronologicallyByEntryCreationDate(results);
      return 1;
    }
  }


  protected final Supplier<DateRange> getCoveredDateRangeSupplierForChronologicalResults(
      final List<Long> chronologicallySortedResults) {
    return new Supplier<DateRange>() {
      @Override
      public final DateRange get() {
        return TsiDbEntryIterators
            .createCoveredDateRange(jreq.ctx, chronologicallySortedResults, sortOrder.shouldUseDescendingIfSortingChronologically());
      }


      @Override
      public final String toString() {
        return "Exact covered date range provider for " +
            (sortOrder.shouldUseDescendingIfSortingChronologically() ? "reverse chronologically" : "chronologically") +
            " sorted results";
      }
    };
  }


  /**
   * The raw search results filter for the {@link #getOriginalJournalRequest() original journal request}
   * and {@link #getModifiedJournalRequest() modified journal request}.
   */
  @Override
  public final AbstractEntryPredicate getRawResultsSearchFilter() {
    return EntryFilters.getRawSearchResultsFilter(getOriginalJournalRequest(), getModifiedJournalRequest());
  }
}
