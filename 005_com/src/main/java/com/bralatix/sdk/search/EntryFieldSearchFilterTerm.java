package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Represents a SearchFilterTerm as its EntryField plus an EntryField.SearchValue, or as a fixed
 * match result when no EntryField is recognized. Equality and hash use only the source term and
 * the EntryField, so the computed value never affects them.
 */
public abstract class EntryFieldSearchFilterTerm
{

  /**
   * Shared matching and cost logic for terms with a non-null EntryField; subclasses differ only in
   * when the SearchValue is computed.
   */
  private static abstract class RecognizedEntryFieldSearchFilterTerm extends EntryFieldSearchFilterTerm
  {
    private final EntryField entryField;
    private final TextSearchMatchType suggestedTextSearchMatchType;
    private final boolean caseSensitive;

    /**
     * Sole constructor; this class is only extended within this file.
     * 
     * @param term
     *          the SearchFilterTerm used to create this
     * @param entryField
     *          the recognized EntryField of the term, must be non-null
     */
    public RecognizedEntryFieldSearchFilterTerm(final SearchFilterTerm term, final EntryField entryField)
    {
      super(term);
      Objects.requireNonNull(entryField, "EntryField");
      this.entryField = entryField;
      // The match type and case sensitivity are copied at construction, so matches() never
      // re-reads them from the source term.
      this.suggestedTextSearchMatchType = term.getSuggestedTextSearchMatchType();
      this.caseSensitive = term.isCaseSensitive();
    }

    @Override
    public final EntryField getEntryField()
    {
      return entryField;
    }

    @Override
    public final boolean matches(final Entry entry)
    {
      // The value is obtained before the meter starts, so a deferred computation on the first call
      // is not counted in the match timing.
      final EntryField.SearchValue<?> searchValue = getSearchValue(entry.getContext());
      final long startNanos = Meter.searchEntryFilterByEntryField.start();
      try
      {
        return searchValue.isFilterSearchTermMatch(entry, suggestedTextSearchMatchType, caseSensitive);
      }
      finally
      {
        Meter.searchEntryFilterByEntryField.end(startNanos);
      }
    }

    @Override
    public final int getWorstCastPredicateApplicationCost(final Context context,
        final Set<EntryField> entryFieldsInThisFilter)
    {
      // Set.add returns false for a field already present, which marks a repeat. The set is
      // changed as a side effect, so the caller must pass one set per filter and count each term
      // once.
      final boolean repeatField = !entryFieldsInThisFilter.add(entryField);
      int matchCost = getSearchValue(context).getWorstCaseTestCost();
      // A multi-valued field doubles the test cost, for example 5 becomes 10.
      if (entryField.supportsMultipleValues())
      {
        matchCost += matchCost; // to account for additional access cost
      }
      // A repeated field only pays the match cost, because the value set for that field is already
      // counted for its first term in this filter.
      if (repeatField)
      {
        return matchCost;
      }
      return entryField.getWorstCaseValueSetComputationCost(context) + matchCost;
    }
  }

  /**
   * Used by the Context path; the value is computed once by the creator and cached in the
   * Context's shared data.
   */
  private final static class EntryFieldSearchFilterTermWithComputedValue
      extends RecognizedEntryFieldSearchFilterTerm
  {
    private final EntryField.SearchValue<?> computedValue;

    /**
     * Sole constructor; only used by the factory methods in this file.
     * 
     * @param sourceTerm
     *          the SearchFilterTerm used to create this
     * @param entryField
     *          the recognized EntryField of the term
     * @param computedValue
     *          the already computed search value, must be non-null
     */
    private EntryFieldSearchFilterTermWithComputedValue(final SearchFilterTerm sourceTerm,
        final EntryField entryField, final EntryField.SearchValue<?> computedValue)
    {
      super(sourceTerm, entryField);
      Objects.requireNonNull(computedValue, "computed EntryField.SearchValue");
      this.computedValue = computedValue;
    }

    @Override
    public final EntryField.SearchValue<?> getSearchValue(final Context context)
    {
      return computedValue;
    }

    @Override
    protected final EntryField.SearchValue<?> getAlreadyComputedValue()
    {
      return computedValue;
    }
  }

  /**
   * Used when no Context is available. The value is computed on first getSearchValue from the
   * Context passed to that call, and later calls reuse it whatever Context they pass.
   */
  private final static class EntryFieldSearchFilterTermWithDeferredValueComputation
  extends RecognizedEntryFieldSearchFilterTerm
  {
    /**
     * Not final, because it stays null until the first getSearchValue.
     */
    private EntryField.SearchValue<?> value;

    /**
     * Sole constructor; only used by the factory methods in this file.
     * 
     * @param sourceTerm
     *          the SearchFilterTerm used to create this
     * @param entryField
     *          the recognized EntryField of the term
     */
    private EntryFieldSearchFilterTermWithDeferredValueComputation(final SearchFilterTerm sourceTerm,
        final EntryField entryField)
    {
      super(sourceTerm, entryField);
      Objects.requireNonNull(sourceTerm, "SearchFilterTerm");
    }

    @Override
    public final EntryField.SearchValue<?> getSearchValue(final Context context)
    {
      if (value == null)
      {
        // This always uses the search value, never the display value, unlike the Context path
        // where forDisplay selects the value.
        value = getEntryField().getFilterSearchTermValue(context, sourceTerm.getSearchValue());
        // A null result throws here, but value has already been assigned, so the next call
        // computes it again.
        Objects.requireNonNull(value, "EntryField.SearchValue for SearchFilterTerm " + sourceTerm);
      }
      return value;
    }

    @Override
    protected final EntryField.SearchValue<?> getAlreadyComputedValue()
    {
      return value;
    }
  }

  /**
   * For a term with no recognized EntryField, matches() returns the configured constant and the
   * cost is zero.
   */
  private final static class UnrecognizedEntryFieldSearchFilterTerm extends EntryFieldSearchFilterTerm
  {
    private final boolean staticMatchStatus;

    /**
     * Sole constructor; only used by the factory methods in this file.
     * 
     * @param sourceTerm
     *          the SearchFilterTerm used to create this
     * @param staticMatchStatus
     *          the fixed result of {@link #matches(Entry)}
     */
    private UnrecognizedEntryFieldSearchFilterTerm(final SearchFilterTerm sourceTerm,
        final boolean staticMatchStatus)
    {
      super(sourceTerm);
      this.staticMatchStatus = staticMatchStatus;
    }

    @Override
    public final EntryField getEntryField()
    {
      return null;
    }

    @Override
    public final EntryField.SearchValue<?> getSearchValue(final Context context)
    {
      return null;
    }

    @Override
    protected final EntryField.SearchValue<?> getAlreadyComputedValue()
    {
      return null;
    }

    @Override
    public final boolean matches(final Entry entry)
    {
      return staticMatchStatus;
    }

    @Override
    public final int getWorstCastPredicateApplicationCost(final Context context,
        final Set<EntryField> entryFieldsInThisFilter)
    {
      // The cost is zero, so the fixed answer adds nothing to the filter's cost, and the field set
      // is left unchanged.
      return 0;
    }
  }

  /**
   * Obtains a {@link EntryFieldSearchFilterTerm} corresponding to the supplied
   * {@link SearchFilterTerm}. This optimizes predicate application by
   * representing a {@link SearchFilterTerm} through its {@link EntryField} and
   * a pre-computed {@link EntryField.SearchValue}, which is memoized in the
   * shared data of the {@link Context}.
   * 
   * @param context
   *          The {@link Context} which is used for invoking
   *          {@link EntryField#getFilterSearchTermValue} and holding the
   *          memoized result. If null, it means use the more expensive
   *          alternative representation.
   * @param term
   *          The {@link SearchFilterTerm} to be represented as an
   *          {@link EntryFieldSearchFilterTerm}.
   * @param statMatchStatusForUnrecognized
   *          For a {@link SearchFilterTerm} without a recognized
   *          {@link EntryField}, the value to use for
   *          {@link EntryFieldSearchFilterTerm#matches(Entry)}, true to match
   *          anything, false to match nothing.
   * @param forDisplay
   *          True if the resulting {@link EntryFieldSearchFilterTerm} is used
   *          for display, computing its value from the term's display value
   *          instead of its search value.
   * @return An optimized implementation of {@link EntryFieldSearchFilterTerm}.
   */
  public static EntryFieldSearchFilterTerm getSearchFilterTermAsEntryFieldValue(final Context context,
      final SearchFilterTerm term, final boolean statMatchStatusForUnrecognized, final boolean forDisplay)
  {
    // Without a Context there is nowhere to memoize, so a lazily computed term is built per call
    // instead.
    if (context == null)
    {
      // context-free version, just source the non-optimized version
      return getSearchFilterTermAsEntryFieldValue(term, statMatchStatusForUnrecognized);
    }
    // The cache key is built from the term's encoding and the forDisplay flag, so the display and
    // filter variants of one term are cached apart. For an unrecognized term
    // statMatchStatusForUnrecognized is also part of the key, so each status gets its own view.
    return context.getSharedData().getOrCreateAndPut(getEntryFieldSearchFilterTermKey(term, statMatchStatusForUnrecognized, forDisplay),
        EntryFieldSearchFilterTerm.class, getSearchFilterTermAsEntryFieldValueCreator(context, term,
            statMatchStatusForUnrecognized, forDisplay));
  }

  /**
   * Obtains a {@link EntryFieldSearchFilterTerm} corresponding to the supplied
   * {@link SearchFilterTerm}, computing its search value lazily on first use.
   * <P>
   * This is the more expensive corollary to
   * {@link #getSearchFilterTermAsEntryFieldValue(Context, SearchFilterTerm, boolean, boolean)}
   *
   * @param term
   *          The {@link SearchFilterTerm} to be represented as an
   *          {@link EntryFieldSearchFilterTerm}.
   * @param statMatchStatusForUnrecognized
   *          For a {@link SearchFilterTerm} without a recognized
   *          {@link EntryField}, the value to use for
   *          {@link EntryFieldSearchFilterTerm#matches(Entry)}, true to match
   *          anything, false to match nothing.
   * @return An implementation of {@link EntryFieldSearchFilterTerm} which
   *         can be more expensive than
   *         {@link #getSearchFilterTermAsEntryFieldValue(Context, SearchFilterTerm, boolean, boolean)}
   *         , but requires no {@link Context}.
   */
  public static EntryFieldSearchFilterTerm getSearchFilterTermAsEntryFieldValue(final SearchFilterTerm term,
      final boolean statMatchStatusForUnrecognized)
  {
    final EntryField entryField = term.getEntryField();
    if (entryField != null)
    {
      return new EntryFieldSearchFilterTermWithDeferredValueComputation(term, entryField);
    }
    return new UnrecognizedEntryFieldSearchFilterTerm(term, statMatchStatusForUnrecognized);
  }

  private static final String getEntryFieldSearchFilterTermKey(final SearchFilterTerm filterTerm,
      final boolean statMatchStatusForUnrecognized, final boolean forDisplay)
  {
    // The suffix keeps, for example, "display" and "filter" entries for the same encoding under
    // separate keys; an unrecognized term's match status is part of the key too.
    return "_SearchFilterTermAsEntryFieldValue_" + filterTerm.getEncoding() + "_" + (forDisplay ? "display" : "filter")
        + (filterTerm.getEntryField() == null ? (statMatchStatusForUnrecognized ? "_any" : "_none") : "");
  }

  private static final Supplier<EntryFieldSearchFilterTerm> getSearchFilterTermAsEntryFieldValueCreator(
      final Context context, final SearchFilterTerm term, final boolean statMatchStatusForUnrecognized,
      final boolean forDisplay)
  {
    // The supplier only runs when the shared data has no entry for the key, so the possibly costly
    // getFilterSearchTermValue call runs at most once per key there.
    return () -> {
      final EntryField entryField = term.getEntryField();
      if (entryField != null)
      {
        final String useValue = forDisplay ? term.getValue() : term.getSearchValue();
        return new EntryFieldSearchFilterTermWithComputedValue(term, entryField,
            entryField.getFilterSearchTermValue(context, useValue));
      }
      return new UnrecognizedEntryFieldSearchFilterTerm(term, statMatchStatusForUnrecognized);
    };
  }

  protected final SearchFilterTerm sourceTerm;

  /**
   * Sole constructor, for the subclasses in this file.
   *
   * @param sourceTerm
   *          The SearchFilterTerm used to create this, must be non-null.
   */
  protected EntryFieldSearchFilterTerm(final SearchFilterTerm sourceTerm)
  {
    // Every subclass depends on a non-null source term for equals, hashCode and toString.
    Objects.requireNonNull(sourceTerm, "SearchFilterTerm");
    this.sourceTerm = sourceTerm;
  }

  @Override
  public final String toString()
  {
    final StringBuilder ret = new StringBuilder();
    ret.append(getClass().getSimpleName());
    ret.append(":{");
    final EntryField entryField = getEntryField();
    if (entryField == null)
    {
      ret.append("?");
    }
    else
    {
      ret.append(entryField);
    }
    ret.append(": ");
    ret.append(sourceTerm);
    // Reads only what is already computed, so toString never triggers a deferred computation.
    final EntryField.SearchValue<?> alreadyComputedValue = getAlreadyComputedValue();
    if (alreadyComputedValue != null)
    {
      ret.append(" -> ");
      ret.append(alreadyComputedValue);
    }
    return ret.toString();
  }

  @Override
  public final boolean equals(final Object other)
  {
    if (!(other instanceof EntryFieldSearchFilterTerm))
    {
      return false;
    }
    final EntryFieldSearchFilterTerm otherTerm = (EntryFieldSearchFilterTerm) other;
    // Two terms are equal when both the source term and the EntryField are equal; a null
    // EntryField on both sides also counts as equal.
    if (Objects.equals(sourceTerm, otherTerm.sourceTerm))
    {
      if (Objects.equals(getEntryField(), otherTerm.getEntryField()))
      {
        // only need to check the EntryField in case this is degraded
        return true;
      }
    }
    return false;
  }

  @Override
  public final int hashCode()
  {
    // Uses the same two fields as equals, so the equals and hashCode contract holds.
    return Objects.hash(sourceTerm, getEntryField());
  }

  /**
   * Obtains the already computed value for this, returning null if none has
   * been computed. This method exists for toString, so that it does not
   * trigger lazy value computations.
   * 
   * @return An already computed EntryField.SearchValue or null if none has been
   *         computed yet.
   */
  protected abstract EntryField.SearchValue<?> getAlreadyComputedValue();

  /**
   * Obtains the source SearchFilterTerm for which this represents itself as an
   * EntryField and EntryField.SearchValue
   * 
   * @return The source SearchFilterTerm.
   */
  public final SearchFilterTerm getSourceSearchFilterTerm()
  {
    return sourceTerm;
  }

  /**
   * Indicates whether or not this is valid, meaning it has an EntryField.
   * 
   * @return True if this has an EntryField, false otherwise.
   */
  public final boolean isValid()
  {
    if (getEntryField() == null)
    {
      return false;
    }
    // trust that the cached or computed SearchValue is also there...
    return true;
  }

  /**
   * Obtains the EntryField represented by this EntryFieldSearchFilterTerm or
   * null if the source term has no recognized EntryField.
   * 
   * @return The EntryField or null.
   */
  public abstract EntryField getEntryField();

  /**
   * Obtains the EntryField.SearchValue containing the search value of this
   * EntryFieldSearchFilterTerm. This is null if the source term has no
   * recognized EntryField.
   *
   * @param context
   *          The Context used to compute the value.
   * @return The search value or null.
   */
  public abstract EntryField.SearchValue<?> getSearchValue(Context context);

  /**
   * Determines whether the supplied {@link Entry} matches this filter term,
   * using {@link EntryField.SearchValue#isFilterSearchTermMatch} for a
   * recognized {@link EntryField}.
   * 
   * @param entry
   *          The {@link Entry} against which to perform the match.
   * @return True if this filter term matches, false if not.
   */

  public abstract boolean matches(Entry entry);

  /**
   * Estimates the worst case cost of applying this filter term, based on
   * {@link EntryField.SearchValue#getWorstCaseTestCost()}.
   * 
   * @param context
   *          The Context used to compute the search value.
   * @param entryFieldsInThisFilter
   *          The EntryFields already counted in this filter; this term's
   *          EntryField is added to it.
   * @return The estimated cost.
   */
  public abstract int getWorstCastPredicateApplicationCost(final Context context,
      final Set<EntryField> entryFieldsInThisFilter);

}
