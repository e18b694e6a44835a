package tsi.eval;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.search.EntryFieldSearchFilterTerm;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractEntry;
import core.traction.sdk.util.AbstractEntryPredicate;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import tsi.sdk.JournalRequest_;

/** An expression that runs a Traction search filter term against each {@link AbstractEntry}.
 */
public final class SearchFilterMatchingFunction extends PassFailEntryLevelEvalFunction {

	/** Creates a matcher for each term of the filter. Terms whose
	 * field is not recognized are logged and still added.
	 *
	 * @param filter the filter
	 * @return the matchers, or empty if the filter has no terms
	 */
	private static final ImmutableList<? extends EntryFieldSearchFilterTerm> createEntryFieldSearchFilterTerm(SearchFilter filter) {
		// Terms are kept in filter order, and matches() walks them in that order, so a
		// short-circuit can return before later terms are tested.
		final ImmutableList.Builder<EntryFieldSearchFilterTerm> matchers = ImmutableList.builder();
		boolean hasValid = false;
		// A filter with no terms yields an empty list. matches() then returns false for ANY and
		// true for ALL and NONE.
		if (!filter.hasTerms()) {
			return matchers.build();
		}
		for (final SearchFilterTerm term : filter.getFilterTerms()) {
			// Every converted term is added, valid or not, so this list has one entry per filter
			// term.
			final EntryFieldSearchFilterTerm entryFieldTerm = term.toEntryFieldSearchFilterTerm(false);
			if (entryFieldTerm.isValid()) {
				// Only records that at least one term was recognized; it does not affect which
				// terms are kept.
				if (!hasValid) {
					hasValid = true;
				}
			} else {
				Debug.logWarning(Debug.eval, "Attempting to ignore unrecognized EntryField for the field name '" + term.getName() + "'.");
			}
			// Unrecognized terms are still added so that matching and cost still see every term;
			// how such a term matches is decided by the term itself.
			matchers.add(entryFieldTerm);
		}
		// The warning is raised once per filter, and only when no term at all was recognized. A
		// filter with no terms returns early and never gets here.
		if (!hasValid) {
			Debug.logWarning(Debug.eval, new IllegalArgumentException("filter: " + filter), "Failed to create any recognized EntryField matchers, which may mean that the corresponding filter function will not work as expected.");
		}
		return matchers.build();
	}

	/** Used by {@link SearchFilterMatchingFunction} to do the
	 * work of filtering on {@link Operand}s. */
	private final class FilterFunctionEntryPredicate extends FunctionEntryPredicate {

		/** {@inheritDoc} Returns the filter string. */
		@Override
		public final String toString() {
			// Uses the same text as toInfoString(), so the predicate and the function describe
			// themselves the same way.
			return filter.getEncoding();
		}

	}

	/**
	 * The original filter.
	 */
	private final SearchFilter filter;

	/**
	 * The expression terms that we match 'filter' against.
	 */
	private final ImmutableList<? extends EntryFieldSearchFilterTerm> entryFieldTerms;

	/**
	 * Cached value, -1 until computed. See {@link #getWorstCaseCost(JournalRequest_)}.
	 */
	private int filterCost = -1;

	/** Creates an instance.
	 *
	 * @param evalContext the evaluation context
	 * @param filter the filter
	 */
	public SearchFilterMatchingFunction(final EntryEvalContext evalContext, final SearchFilter filter) {
		// The terms are built once here and never rebuilt, so later changes to the filter's terms
		// are not seen.
		super(evalContext);
		this.filter = filter;
		this.entryFieldTerms = createEntryFieldSearchFilterTerm(filter);
	}

///
///// INTERFACE IMPLEMENTATION
/////

///
//// EntryEvalFunction abstract class
//

	/** Tests for equality. An instance is equal to another instance if it
	 * has an equal filter.
	 *
	 * @param other the other object to check for equality
	 * @return true if 'other' is an instance of {@link SearchFilterMatchingFunction} and
	 * has an equal filter
	 */
	@Override
	public final boolean equals(final Object other) {
		// Equality rests on the filter alone; the term list is derived from it and is left out.
		if (other instanceof SearchFilterMatchingFunction sfm) {
			if (Objects.equals(this.filter, sfm.filter)) {
				return true;
			}
		}
		return false;
	}

	/** This method returns a hash code based on the filter.
	 *
	 * @return the hash code
	 */
	@Override
	public final int hashCode() {
		// Mixing in NodeType.FILTER keeps this hash from matching the bare filter's hash. Equal
		// filters still give equal hashes, which equals() requires.
		return Objects.hash(NodeType.FILTER, this.filter);
	}

	/** This method returns {@link NodeType#FILTER}.
	 *
	 * @return {@link NodeType#FILTER}
	 */
	@Override
	public final NodeType getType() {
		return NodeType.FILTER;
	}

	/** Preorder printing is unsupported.
	 *
	 */
	@Override
	public final void printPreorder(final StringBuilder result, final EntryEvalContext prev) {
		throw new UnsupportedOperationException();
	}

	/** Inorder printing is unsupported.
	 *
	 */
	@Override
	public final void printInorder(final StringBuilder result, final EntryEvalContext prev) {
		throw new UnsupportedOperationException();
	}

	/** Displayed text printing is unsupported.
	 */
	@Override
	public final void printDisplayText(StringBuilder result, EntryEvalContext prev) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Non-leaf token collection is unsupported and always throws UnsupportedOperationException.
	 */
	@Override
	public final void getNonLeafTokens(final NonLeafTokenSet set, final EntryEvalContext prev) {
		throw new UnsupportedOperationException();
	}

	/** Adds a {@link SearchExpression} for this function.
	 *
	 * @param  set		the list to which we add the expression
	 * @return			'set'
	 */
	@Override
	public final SearchExpressionList getSearchExpressions(final SearchExpressionList set, final EntryEvalContext prev) {
		// Adds only the function type; no per-term expressions are added.
		set.addFunction(FunctionType.FILTER);
		return set;
	}

	/** Visits this function in pre-order. This just calls
	 * {@link Visitor#onSearchFilterMatchingFunction(SearchFilterMatchingFunction)}
	 * on the argument.
	 *
	 * @param visitor the visitor
	 * @return true to continue visiting, false if you have found what you were looking for
	 */
	@Override
	public final boolean visitPreOrder(final Visitor visitor) {
		return visitor.onSearchFilterMatchingFunction(this);
	}

	/** Visits this function in in-order. This just calls
	 * {@link Visitor#onSearchFilterMatchingFunction(SearchFilterMatchingFunction)}
	 * on the argument.
	 *
	 * @param visitor the visitor
	 * @return true to continue visiting, false if you have found what you were looking for
	 */
	@Override
	public final boolean visitInOrder(final Visitor visitor) {
		return visitor.onSearchFilterMatchingFunction(this);
	}

	/** Visits this function in post-order. This just calls
	 * {@link Visitor#onSearchFilterMatchingFunction(SearchFilterMatchingFunction)}
	 * on the argument.
	 *
	 * @param visitor the visitor
	 * @return true to continue visiting, false if you have found what you were looking for
	 */
	@Override
	public final boolean visitPostOrder(final Visitor visitor) {
		return visitor.onSearchFilterMatchingFunction(this);
	}

	/*
	 * Sums the worst-case predicate cost of each term; computed once and cached.
	 */
	@Override
	public final int getWorstCaseCost(final JournalRequest_ jreq) {
		// -1 marks "not yet computed". A real cost of 0 is cached as 0 and is not recomputed.
		if (this.filterCost == -1) {
			this.filterCost = 0;
			// One set is shared by all terms, so each term can see which fields earlier terms
			// already used. For example, two terms on the same field can be costed differently
			// than two on different fields.
			final Set<EntryField> entryFieldsInThisFilter = new HashSet<>();
			for (final EntryFieldSearchFilterTerm entryFieldTerm : this.entryFieldTerms) {
				// The cost is tied to the first request's context. Later calls return the cached
				// sum even when their context differs.
				this.filterCost += entryFieldTerm.getWorstCastPredicateApplicationCost(jreq.getContext(), entryFieldsInThisFilter);
			}
		}
		return this.filterCost;
	}

///
//// PassFailEntryLevelEvalFunction abstract class
//

	@Override
	protected final String toInfoString() {
		return this.filter.getEncoding();
	}

	/** Creates the {@link AbstractEntryPredicate} that will be
	 * used to perform the work of predicate testing for this function.
	 *
	 * @return this function's predicate
	 */
	@Override
	protected final AbstractEntryPredicate createEntryPredicate() {
		return new FilterFunctionEntryPredicate();
	}

	/** Runs this filter against an entry.
	 *
	 * @param operand the operand
	 * @return true if the filter matches, false if not
	 */
	@Override
	protected final boolean entryMatches(final Operand operand) {
		return matches(operand.entry);
	}

///
//// HIDE methods
//

	/** Runs this filter against an entry.
	 *
	 * @param entry the entry
	 * @return true if the filter matches, false if not
	 */
	private final boolean matches(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry) {
		// ALL flips each term's result so that a single "true" means an early exit in every case.
		// ANY exits true on a match; ALL exits false on a miss; NONE exits false on a match.
		final SearchFilter.Type filterType = this.filter.getType();
		for (final EntryFieldSearchFilterTerm entryFieldTerm: this.entryFieldTerms) {
			final boolean result = switch (filterType) {
				case ANY -> entryFieldTerm.matches(entry);
				case ALL -> !entryFieldTerm.matches(entry);
				case NONE -> entryFieldTerm.matches(entry);
			};
			switch (filterType) {
				case ANY -> {
					if (result) { return true; }
				}
				case ALL -> {
					if (result) { return false; }
				}
				case NONE -> {
					if (result) { return false; }
				}
			}
		}
		// Reached only when no term caused an early exit: ANY matched nothing, ALL matched
		// everything, and NONE matched nothing. With no terms this also gives false, true and
		// true.
		return switch (filterType) {
			case ANY -> false;
			case ALL -> true;
			case NONE -> true;
		};
	}

///
//// ACCESS methods
//

	/** Returns the filter.
	 *
	 * @return the filter
	 */
	public final SearchFilter getFilter() {
		return this.filter;
	}

	/** Returns a list of the filter terms
	 *
	 * @return the filter terms
	 */
	public final List<? extends EntryFieldSearchFilterTerm> getFilterTerms() {
		// This returns the immutable list itself, so callers cannot change it.
		return this.entryFieldTerms;
	}

} // SearchFilterMatchingFunction
