package com.bralatix.sdk.search;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * <p>Lightweight view of a {@link SearchFilterTerm} that describes its relationship
 * with a named {@link EntryField}. This is a &quot;view&quot; because the actual
 * search filter term object is massaged to have additional information, and also
 * because the search filter term is tested.</p>
 * 
 */
public abstract class EntryFieldSearchFilterTerm {
	/**
	 * Shared base for terms whose field is known: it captures the term's suggested match type and
	 * case sensitivity once at construction, so later changes to the source term do not affect
	 * matching.
	 */
	private static abstract class RecognizedEntryFieldSearchFilterTerm extends EntryFieldSearchFilterTerm {
		private final EntryField entryField;
		private final TextSearchMatchType suggestedTextSearchMatchType;
		private final boolean caseSensitive;
		
		public RecognizedEntryFieldSearchFilterTerm(final SearchFilterTerm term, final EntryField entryField) {
			super(term);
			Objects.requireNonNull(entryField,"EntryField");
			this.entryField = entryField;
			suggestedTextSearchMatchType = term.getSuggestedTextSearchMatchType();
			caseSensitive = term.isCaseSensitive();
		}
		
		@Override
		public final EntryField getEntryField() {
			return entryField;
		}
		
		@Override
		public final boolean matches(final Entry entry) {
			// The search value is resolved before the timer starts, so any deferred computation is
			// left out of the metered match time.
			final EntryField.SearchValue<?> searchValue = getSearchValue(entry.getContext()); 
			try(final Resource runningTimer = Meter.searchEntryFilterByEntryField.getTimer().start()) {
				return searchValue.isFilterSearchTermMatch(entry, suggestedTextSearchMatchType, caseSensitive);
			}
		}
		
		@Override
		public final int getWorstCastPredicateApplicationCost(
				final Context context,
				final Set<EntryField> entryFieldsInThisFilter) {
			// Set.add returns false when the field is already present, so the set doubles as a
			// record of which fields this filter has already paid to compute.
			final boolean repeatField = !entryFieldsInThisFilter.add(entryField);
			// Multi-valued fields count the test cost twice; with a test cost of 5 a multi-valued
			// field costs 10.
			int matchCost = getSearchValue(context).getWorstCaseTestCost();
			if (entryField.supportsMultipleValues()) {
				matchCost += matchCost;
			}
			// A repeated field reuses the value set computed for its first occurrence, so only the
			// match cost is charged; for example 10 instead of 10 plus the computation cost.
			if (repeatField) {
				return matchCost;
			}
			return entryField.getWorstCaseValueSetComputationCost(context) + matchCost;
		}
	}
	
	/**
	 * Holds a value computed eagerly by the shared-data creator, so the context passed to
	 * getSearchValue is ignored.
	 */
	private static final class EntryFieldSearchFilterTermWithComputedValue extends RecognizedEntryFieldSearchFilterTerm {
		private final EntryField.SearchValue<?> computedValue;
		
		private EntryFieldSearchFilterTermWithComputedValue(
				final SearchFilterTerm term,
				final EntryField entryField,
				final EntryField.SearchValue<?> computedValue
			) {
			super(term,entryField);
			Objects.requireNonNull(computedValue, "computed EntryField.SearchValue");
			this.computedValue = computedValue;
		}
		
		@Override
		public final EntryField.SearchValue<?> getSearchValue(final Context context) {
			return computedValue;
		}
		
		@Override
		protected final EntryField.SearchValue<?> getAlreadyComputedValue() {
			return computedValue;
		}
	}
	
	/**
	 * Computes the search value on first use and caches it. The lazy step is not synchronized, so
	 * an instance should not be shared across threads without outside locking.
	 */
	private static final class EntryFieldSearchFilterTermWithDeferredValueComputation extends RecognizedEntryFieldSearchFilterTerm {
		private EntryField.SearchValue<?> value;
		
		private EntryFieldSearchFilterTermWithDeferredValueComputation(final SearchFilterTerm term, final EntryField entryField) {
			super(term,entryField);
		}
		
		@Override
		public final EntryField.SearchValue<?> getSearchValue(final Context context) {
			if(value == null) {
				// Uses the search value text, never the display value; only the shared-data path
				// can build a term from getValue.
				value = getEntryField().getFilterSearchTermValue(context, sourceTerm.getSearchValueText());
				// A null result is rejected here so a later call cannot silently recompute it.
				Objects.requireNonNull(value,"EntryField.SearchValue for SearchFilterTerm "+sourceTerm);
			}
			return value;
		}
		
		@Override
		protected final EntryField.SearchValue<?> getAlreadyComputedValue() {
			// Stays null until getSearchValue has run once, which lets toString avoid forcing the
			// computation.
			return value;
		}
	}
	
	/**
	 * Stands in for terms with no EntryField; it matches every entry or none according to the
	 * fixed status, and costs nothing to apply.
	 */
	private static final class UnrecognizedEntryFieldSearchFilterTerm extends EntryFieldSearchFilterTerm {
		private final boolean staticMatchStatus;
		
		private UnrecognizedEntryFieldSearchFilterTerm(final SearchFilterTerm term, final boolean staticMatchStatus) {
			super(term);
			this.staticMatchStatus = staticMatchStatus;
		}
		
		@Override
		public final EntryField getEntryField() {
			return null;
		}
		
		@Override
		public final EntryField.SearchValue<?> getSearchValue(final Context context) {
			return null;
		}
		
		@Override
		protected final EntryField.SearchValue<?> getAlreadyComputedValue() {
			return null;
		}
		
		@Override
		public final boolean matches(final Entry entry) {
			return staticMatchStatus;
		}
		
		@Override
		public final int getWorstCastPredicateApplicationCost(
				final Context context,
				final Set<EntryField> entryFieldsInThisFilter
			) {
			// Zero cost because matches never inspects the entry.
			return 0;
		}
	}
	
	/**
	 * Builds the view for the shared-data cache; unlike the context-free path it computes the
	 * search value eagerly.
	 */
	private static final class SearchFilterTermAsEntryFieldValueCreator implements Supplier<EntryFieldSearchFilterTerm> {
		private final Context context;
		private final SearchFilterTerm term;
		private final boolean statMatchStatusForUnrecognized;
		private final boolean forDisplay;
		
		private SearchFilterTermAsEntryFieldValueCreator(
				   Context context,
				   SearchFilterTerm term,
				   boolean statMatchStatusForUnrecognized,
				   boolean forDisplay
				) {
			this.context = context;
			this.term = term;
			this.statMatchStatusForUnrecognized = statMatchStatusForUnrecognized;
			this.forDisplay = forDisplay;
		}
		
		@Override
		public final EntryFieldSearchFilterTerm get() {
			EntryField entryField = term.getEntryField();
			if (entryField != null) {
				// The display text and the filter text can differ, which is why the cache key also
				// includes forDisplay.
				final String useValue = forDisplay ? term.getValue() : term.getSearchValueText();
				return
					new EntryFieldSearchFilterTermWithComputedValue(
						term,
						entryField,
						entryField.getFilterSearchTermValue(
							context,
							useValue
						)
					)
				;
			}
			return new UnrecognizedEntryFieldSearchFilterTerm(term, statMatchStatusForUnrecognized);
		}
	}
	
	/**
	 * <p>Convert a {@link SearchFilterTerm} into a view of the term specialized for attaching
	 * to the context's shared data so the term can be converted into an {@link EntryField}
	 * {@link SearchValue} lazily for all the various operations that need to be performed.</p>
	 * 
	 * @param context
	 * 	current request context - may be {@code null}
	 * @param term
	 * 	the term to be converted
	 * @param matchStatusForUnrecognized
	 * 	when an unrecognized entryfield/value pair is presented, this is what the 
	 * 	{@link EntryFieldSearchFilterTerm#matches(Entry) matches(Entry)} method
	 * 	shall return - {@code true} means anything is allowed and {@code false} 
	 * 	means no entries can match this term
	 * @param forDisplay
	 * 	if the search filter term is being converted for 
	 *  the display of found text, use the actual value, if false, use the search term value
	 * @return
	 *  the view of the search filter term
	 */
	public static final EntryFieldSearchFilterTerm getSearchFilterTermAsEntryFieldValue(
		   final Context context,
		   final SearchFilterTerm term,
		   final boolean matchStatusForUnrecognized,
		   final boolean forDisplay
	) {
		// Without a context there is no shared data, so a fresh uncached view with deferred
		// computation is returned and forDisplay is ignored.
		if(context == null) {
			return getSearchFilterTermAsEntryFieldValue(term,matchStatusForUnrecognized);
		}
		
		// Views are cached per term encoding and mode, so equal terms in one request share one
		// view and its computed value. For unrecognized terms the match status is also part of
		// the key, so each status gets its own view.
		return 
			context.getSharedData().getOrCreateAndPut(
				getEntryFieldSearchFilterTermKey(term,matchStatusForUnrecognized,forDisplay),
				EntryFieldSearchFilterTerm.class,
				new SearchFilterTermAsEntryFieldValueCreator(
					context,
					term,
					matchStatusForUnrecognized,
					forDisplay
				)
			)
		;
	}
	
	/**
	 * <p>Convert a {@link SearchFilterTerm} into a view of the term for 
	 * use in lightweight tasks that may repeatedly test the 
	 * {@link EntryFieldSearchFilterTerm#matches(Entry) matches(Entry)}
	 * predicate against a large set of entries.</p>
	 * 
	 * @param term
	 * 	the term to be converted
	 * @param statMatchStatusForUnrecognized
	 * 	when an unrecognized entryfield/value pair is presented, this is what the 
	 * 	{@link EntryFieldSearchFilterTerm#matches(Entry) matches(Entry)} method
	 * 	shall return - {@code true} means anything is allowed and {@code false} 
	 * 	means no entries can match this term
	 * @return
	 *  the view of the search filter term
	 */
	public static final EntryFieldSearchFilterTerm getSearchFilterTermAsEntryFieldValue(
			final SearchFilterTerm term,
			final boolean statMatchStatusForUnrecognized
		) {
			final EntryField entryField = term.getEntryField();
			if (entryField != null) {
				return new EntryFieldSearchFilterTermWithDeferredValueComputation(term,entryField);
			}
			return new UnrecognizedEntryFieldSearchFilterTerm(term, statMatchStatusForUnrecognized);
		}
	
	/**
	 * <p>Helper method that creates the name under which a given 
	 * search filter term's converted form is given an identity 
	 * {@link SharedData}.</p>
	 * 
	 * @param term
	 * 	the search filter term for which the identity is to be computed
	 * @param matchStatusForUnrecognized
	 * 	the match status used if the term is not recognized; part of the name only then
	 * @param forDisplay
	 * 	whether this is for display (other than search)
	 * @return
	 *  the computed unique name 
	 */
	private static final String getEntryFieldSearchFilterTermKey(final SearchFilterTerm term, boolean matchStatusForUnrecognized, boolean forDisplay) {
		// Two terms with the same encoding map to the same cache entry even if they are different
		// objects.
		return "_SearchFilterTermAsEntryFieldValue_"+term.getEncoding()+"_"+(forDisplay?"display":"filter")
			+ (term.getEntryField() == null ? (matchStatusForUnrecognized ? "_any" : "_none") : "");
	}
	
	protected final SearchFilterTerm sourceTerm;
	
	protected EntryFieldSearchFilterTerm(final SearchFilterTerm sourceTerm) {
		Objects.requireNonNull(sourceTerm,"SearchFilterTerm");
		this.sourceTerm = sourceTerm;
	}
	
	@Override
	public final String toString() {
		final StringBuilder ret = new StringBuilder();
		ret.append(getClass().getSimpleName());
		ret.append(":{");
		final EntryField entryField = getEntryField();
		if (entryField == null) {
			ret.append("?");
		} else {
			ret.append(entryField);
		}
		ret.append(": ");
		ret.append(sourceTerm);
		final EntryField.SearchValue<?> alreadyComputedValue = getAlreadyComputedValue();
		if (alreadyComputedValue != null) {
			ret.append(" -> ");
			ret.append(alreadyComputedValue);
		}
		return ret.toString();
	}
	
	@Override
	public final boolean equals(final Object other) {
		if (other instanceof EntryFieldSearchFilterTerm) {
			final EntryFieldSearchFilterTerm otherTerm = (EntryFieldSearchFilterTerm)other;
			if (Objects.equals(sourceTerm,otherTerm.sourceTerm)) {
				// Equality and hashing use the source term and field only; the computed value is
				// left out, so deferred and eager views of the same term compare equal.
				if(Objects.equals(getEntryField(), otherTerm.getEntryField())) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	@Override
	public final int hashCode() {
		return 
				Objects.hash(
					sourceTerm,
					getEntryField()
				)
		;
	}
	
	
	protected abstract EntryField.SearchValue<?> getAlreadyComputedValue();
	
	public final SearchFilterTerm getSourceSearchFilterTerm() {
		return sourceTerm;
	}
	
	/**
	 * Only unrecognized terms report a null field, so this is false exactly for them.
	 */
	public final boolean isValid() {
		if(getEntryField() == null) {
			return false;
		}
		return true;
	}
	
	public abstract EntryField getEntryField();
	
	public abstract EntryField.SearchValue<?> getSearchValue(Context context);
	
	public abstract boolean matches(Entry entry);
	
	public abstract int getWorstCastPredicateApplicationCost(Context context, Set<EntryField> entryFieldsInThisFilter);
}
