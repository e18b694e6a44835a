package tsi.eval;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SearchFilterSet;
import com.bralatix.sdk.search.SearchFilterTerm;
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.search.SimpleSearchFilterSet;
import com.bralatix.sdk.token.AttributionEntryField;
import com.bralatix.sdk.token.EntryContentEntryField;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.token.EntryIndexEntryTypesEntryField;
import com.bralatix.sdk.token.EntryTitleEntryField;
import com.bralatix.sdk.token.LabelNameBucketEntryField;
import com.bralatix.sdk.token.ProjectEntryField;
import com.bralatix.sdk.token.ProjectNameEntryField;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.LabelName_;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.rs.RsLookup;
import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

/**
 * Wraps a filter set and rewrites it as a tree of more specific functions, held in 'actual'.
 * Evaluation, cost, visiting and search expressions all go to that tree. Printing uses the
 * original encoding.
 */
public final class SearchFilterSetMatchingFunction extends EntryEvalFunction {

	/** The factory. */
	private static final FunctionFactory FACTORY = new FunctionFactory() {

		// Ignores 'emptyAllowed'. An empty encoding still yields an instance whose filter has no
		// terms.
		@Override
		public final EntryEvalFunction createLeaf(final EntryEvalContext evalContext, final URLspec url, final String data, final boolean emptyAllowed) {
			return SearchFilterSetMatchingFunction.createInstance(evalContext, url, data);
		}

		@Override
		public final boolean isLeafFunction() {
			return true;
		}

	};

	/** Gets the factory.
	 *
	 * @return the factory
	 */
	public static final FunctionFactory getFactory() {
		return FACTORY;
	}

	public static final boolean isFilterExpression(String search) {
		// A search counts as a filter expression only when an unescaped ':' appears after position
		// 0. A leading ':' or null does not count; for example "a:b" counts and ":b" does not.
		return ((search != null) && (RsLookup.indexOfUnescaped(search, 0, ':') > 0));
	}

	/** Creates an instance from an encoded filter set.
	 *
	 * @param evalContext the evaluation context
	 * @param url the URL
	 * @param filterSetEncoding the encoded filter set
	 * @return the new instance
	 */
	public static final SearchFilterSetMatchingFunction createInstance(final EntryEvalContext evalContext, final URLspec url, final String filterSetEncoding) {
		// Conversion happens once, at creation. copy() reruns it only when a new filter encoding
		// is pending.
		final SearchFilterSet filterSet = new SimpleSearchFilterSet(filterSetEncoding);
		final EntryEvalFunction actual = createActualFunction(evalContext, url, filterSet);
		return new SearchFilterSetMatchingFunction(evalContext, filterSet, actual);
	}

	/** Given a search filter set, this method creates one function per
	 * filter and joins them with AND. If the set has no filters, this
	 * is a {@link SearchFilterMatchingFunction} for an empty filter.
	 *
	 * @param filterSet the filter set
	 * @return the actual function being used
	 */
	private static final EntryEvalFunction createActualFunction(final EntryEvalContext evalContext, final URLspec url, final SearchFilterSet filterSet) {
		final List<EntryEvalFunction> useFunctions = new ArrayList<>();
		// Filters in the set are ANDed, so an entry must satisfy every filter.
		for (final SearchFilter filter : filterSet.getFilters()) {
			final EntryEvalFunction useFunction = createFunction(evalContext, url, filter);
			useFunctions.add(useFunction);
		}
		if (useFunctions.isEmpty()) {
			// An empty set becomes a filter with no terms. Its matching then depends on that
			// filter's type, as described in SearchFilterMatchingFunction.matches().
			return new SearchFilterMatchingFunction(evalContext, new SimpleSearchFilter(""));
		} else {
			// Presumably returns the lone function as-is when the list has one element, going by
			// the method name.
			return AND.getSingleOrCreateAND(useFunctions, evalContext);
		}
	}

	/**
	 * Splits the filter's terms into those with a dedicated function and those left for plain term
	 * matching. It then joins both groups using the filter's own type.
	 */
	private static final EntryEvalFunction createFunction(final EntryEvalContext evalContext, final URLspec url, final SearchFilter filter) {
		final List<EntryEvalFunction> convertedFunctions = new ArrayList<>();
		final List<SearchFilterTerm> filterTerms = new ArrayList<>();
		for (final SearchFilterTerm term : filter.getFilterTerms()) {
			final EntryEvalFunction convertedFunction = createConvertedFunction(term, evalContext, url);
			// A null conversion means no dedicated function applies, so the term is kept for plain
			// matching.
			if (convertedFunction == null) {
				filterTerms.add(term);
			} else {
				convertedFunctions.add(convertedFunction);
			}
		}
		// When nothing converted, the original filter object is reused, keeping its exact encoding
		// and type.
		if (convertedFunctions.isEmpty()) {
			// No term was converted; use the original filter as it is.
			return new SearchFilterMatchingFunction(evalContext, filter);
		}
		if (!filterTerms.isEmpty()) {
			// The leftover terms are folded into one extra function built from a new encoding,
			// which takes part in the same join as the converted functions.
			convertedFunctions.add(new SearchFilterMatchingFunction(evalContext, createNewSearchFilterToJoinWithConvertedFilters(filter.getType(), filterTerms)));
		}
		return switch (filter.getType()) {
			case ALL -> AND.getSingleOrCreateAND(convertedFunctions, evalContext);
			// NONE becomes NOT(OR(...)): the entry must match none of the pieces. NOT(AND(...))
			// would be wrong here.
			case NONE -> new NOT("NOT ", OR.getSingleOrCreateOR(convertedFunctions, evalContext), evalContext);
			case ANY -> OR.getSingleOrCreateOR(convertedFunctions, evalContext);
		};
	}

	/**
	 * The checks are tested in order and the first field type that matches wins. Attribution is
	 * converted only for the ORIGINAL display type; other attribution types fall through to null.
	 */
	private static final EntryEvalFunction createConvertedFunction(final SearchFilterTerm term, final EntryEvalContext c, final URLspec url) {
		final EntryField field = term.getEntryField();
		if (field instanceof LabelNameBucketEntryField) {
			// A null result from here falls back to plain term matching for this term.
			return createLabelNameBucketFilterFunction(term, c, url, ((LabelNameBucketEntryField) field).getLabelNameBucket());
		}
		if (field instanceof ProjectEntryField) {
			return ProjectMatchingFunction.createFilterInstanceForSingleProject(term, c, url);
		}
		if ((field instanceof AttributionEntryField)
				&& (((AttributionEntryField) field).getType() == Entry.AttributionDisplayType.ORIGINAL)) {
			return AuthorMatchingFunction.createInstanceForFilter(c, url, term);
		}
		if (field instanceof EntryContentEntryField) {
			return ContentMatchingFunction.createInstanceForContentFilter(c, term);
		}
		if (field instanceof EntryTitleEntryField) {
			return ContentMatchingFunction.createFunctionForTitleFilter(c, term);
		}
		if (field instanceof EntryIndexEntryTypesEntryField) {
			return IndexTypeMatchingFunction.createInstanceForFilter(term, c, url);
		}
		if (field instanceof ProjectNameEntryField) {
			return ProjectMatchingFunction.createFilterForNameSearch(term, c, url);
		}
		return null;
	}

	/** Creates a new {@link SimpleSearchFilter} for the terms that have no
	 *  corresponding converted function. <b>If there is only one such term,
	 *  the filter is that term's encoding.</b> Otherwise, for {@link SearchFilter.Type#ALL}
	 *  each term is prefixed with '+'; for other types the terms are
	 *  wrapped in '+(' and ')'.
	 *
	 * @param filterType the type of the original filter
	 * @param filterTerms the remaining filter terms
	 * @return the new filter to use together with any corresponding actual functions
	 * @throws IllegalArgumentException if 'filterTerms' is empty
	 */
	private static final SimpleSearchFilter createNewSearchFilterToJoinWithConvertedFilters(final SearchFilter.Type filterType, final List<? extends SearchFilterTerm> filterTerms) {
		final int sz = filterTerms.size();
		// Callers must pass at least one term. createFunction only calls this when 'filterTerms'
		// is non-empty.
		if (sz == 0) {
			/*
			 * Internal bug: we should not have called this method if the
			 * filter terms were empty
			 */
			throw new IllegalArgumentException("No filter terms.");
		}
		if (sz == 1) {
			// A single term keeps its own encoding unchanged, so no '+' or brackets are added.
			final SearchFilterTerm term = filterTerms.getFirst();
			return new SimpleSearchFilter(term.getEncoding());
		}
		final String newEncoding;
		final List<String> newFilterTermStrings = new ArrayList<>(sz);
		if (filterType == SearchFilter.Type.ALL) {
			for (final SearchFilterTerm term : filterTerms) {
				// For ALL, each term gets its own '+'. For example, terms a:1 and b:2 give "+a:1
				// +b:2".
				newFilterTermStrings.add("+" + SearchFilter.createEncoding(term.getName(), term.getValue()));
			}
			// Terms are joined with a single space.
			newEncoding = StringUtil.join(newFilterTermStrings, ' ');
		} else {
			for (final SearchFilterTerm term : filterTerms) {
				newFilterTermStrings.add(SearchFilter.createEncoding(term.getName(), term.getValue()));
			}
			// For ANY and NONE, the terms are grouped as one required group, for example "+(a:1
			// b:2)". The NOT for NONE is applied by createFunction, not in this encoding.
			newEncoding = "+(%s)".formatted(StringUtil.join(newFilterTermStrings, ' '));
		}
		return new SimpleSearchFilter(newEncoding);
	}

	/** Gets a function for a filter expression against a label name bucket. This method
	 * returns null if the bucket cannot interpret the term or no label names are found.
	 * Otherwise, it returns a function that matches all of the labels looked up using
	 * the search term, or null if it fails to create that function.
	 *
	 * @param term the search filter term
	 * @param c the evaluation context
	 * @param url the URL
	 * @param bucket the label name bucket
	 * @return the function
	 */
	private static final EntryEvalFunction createLabelNameBucketFilterFunction(final SearchFilterTerm term, final EntryEvalContext c, final URLspec url, final LabelNameBucket bucket) {
		// Only buckets that can interpret search terms are converted; any other bucket leaves the
		// term for plain matching.
		if (!(bucket instanceof LabelNameSearchTermInterpreter)) {
			return null;
		}
		final Set<? extends LabelName_> labelNames = ((LabelNameSearchTermInterpreter) bucket).getSearchTermLabelNames(term, url);
		if (labelNames.isEmpty()) {
			return null;
		}
		final List<LabelMatchingFunction> matcherFunctions;
		try {
			// If any label matcher fails to build, the whole term falls back to plain matching
			// rather than using a partial set.
			matcherFunctions = labelNames.stream().map((ln) -> LabelMatchingFunction.createInstance(ln, c)).collect(Collectors.toList());
		} catch (final Exception e) {
			Debug.logWarning(Debug.eval, e, "Failed to convert search filter term " + term + " into equivalent label name matchers");
			return null;
		}
		// Every looked-up label must match, so the labels are joined with AND.
		return AND.getSingleOrCreateAND(matcherFunctions, c);
	}

	/**
	 * The filter.
	 */
	private final SearchFilterSet filterSet;

	/**
	 * The actual function that will generate the result list of entries.
	 * Evaluation delegates to it.
	 */
	private final EntryEvalFunction actual;

	/**
	 * Cached value for {@link #getWorstCaseCost(JournalRequest_)}. It should be initialized at -1.
	 */
	private int actualCost;

	/** Constructs an instance.
	 *
	 */
	private SearchFilterSetMatchingFunction(final EntryEvalContext c, final SearchFilterSet filterSet, final EntryEvalFunction actual) {
		this(c, filterSet, actual, -1);
	}

	/** Constructs an instance.
	 *
	 */
	private SearchFilterSetMatchingFunction(final EntryEvalContext c, final SearchFilterSet filterSet, final EntryEvalFunction actual, final int actualCost) {
		super(c);
		this.filterSet = filterSet;
		this.actual = actual;
		this.actualCost = actualCost;
	}

///
///// INTERFACE IMPLEMENTATION
/////

///
//// EntryEvalFunction abstract class
//

	/** Tests for equality. This just delegates to {@link #actual}.
	 *
	 * @param other the other object to check for equality
	 * @return true if 'other' is an instance of {@link SearchFilterSetMatchingFunction} and has an equal actual function
	 */
	@Override
	public final boolean equals(final Object other) {
		// Two instances with different encodings are equal if their converted functions are equal.
		// hashCode() uses the same field to stay consistent with this.
		if (other instanceof SearchFilterSetMatchingFunction sfm) {
			if (Objects.equals(this.actual, sfm.actual)) {
				return true;
			}
		}
		return false;
	}

	/** This method returns a hash code based on {@link #actual}.
	 *
	 * @return the hash code
	 */
	@Override
	public final int hashCode() {
		return Objects.hash(NodeType.FILTER, this.actual);
	}

	/** This method returns {@link NodeType#FILTER}.
	 *
	 * @return {@link NodeType#FILTER}
	 */
	@Override
	public final NodeType getType() {
		return NodeType.FILTER;
	}

	/** Prints this function's pre-order evaluation.
	 *
	 * @param result a buffer to hold the output
	 */
	@Override
	public final void printPreorder(final StringBuilder result, final EntryEvalContext prev) {
		// When the context changes, contextChange writes an opening that the extra ")" below
		// closes.
		final boolean c = contextChange(result, prev);
		result.append("(f ");
		result.append(this.getFilter());
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	/** Prints this function's in-order evaluation.
	 *
	 * @param result a buffer to hold the output
	 */
	@Override
	public final void printInorder(final StringBuilder result, final EntryEvalContext prev) {
		final boolean c = inorderContextChange(result, prev);
		result.append("f(");
		result.append(this.getFilter());
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	/** Prints this function's text for display.
	 *
	 * @param result a buffer to hold the output
	 * @param prev the previous context
	 */
	@Override
	public final void printDisplayText(StringBuilder result, EntryEvalContext prev) {
		final boolean c = inorderContextChange(result, prev);
		result.append("filter(");
		result.append(this.getFilter());
		result.append(")");
		if (c) {
			result.append(")");
		}
	}

	/**
	 * Delegates to {@link #actual}
	 */
	@Override
	public final SearchExpressionList getSearchExpressions(final SearchExpressionList set, final EntryEvalContext prev) {
		return this.actual.getSearchExpressions(set, prev);
	}

	@Override
	public final void getNonLeafTokens(final NonLeafTokenSet set, final EntryEvalContext prev) {
		final boolean c = inOrderContextChange(set.curToken, prev);
		set.curToken.append("f(");
		// The "f(" prefix is stored as a finished token, and the ")" starts the next token, so the
		// filter text itself never appears among the tokens.
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuilder();
		set.curToken.append(")");
		if (c) {
			set.curToken.append(")");
		}
	}

	/** Visits this function. This delegates to the post-order
	 * visit of {@link #actual}.
	 *
	 * @param visitor the visitor
	 * @return true to continue visiting, false if you have found what you were looking for
	 */
	@Override
	public final boolean visitPreOrder(final Visitor visitor) {
		// Pre-order and in-order visits both use the post-order visit of 'actual', so a visitor
		// always sees that tree in post-order.
		return this.actual.visitPostOrder(visitor);
	}

	/** Visits this function. This delegates to the post-order
	 * visit of {@link #actual}.
	 *
	 * @param visitor the visitor
	 * @return true to continue visiting, false if you have found what you were looking for
	 */
	@Override
	public final boolean visitInOrder(final Visitor visitor) {
		return this.actual.visitPostOrder(visitor);
	}

	/** Visits this function in post-order. This delegates to the
	 * post-order visit of {@link #actual}.
	 *
	 * @param visitor the visitor
	 * @return true to continue visiting, false if you have found what you were looking for
	 */
	@Override
	public final boolean visitPostOrder(final Visitor visitor) {
		return this.actual.visitPostOrder(visitor);
	}

	/*
	 * Delegates to the actual function; computed once and cached.
	 */
	@Override
	public final int getWorstCaseCost(final JournalRequest_ jreq) {
		// Cached after the first call. Later requests get the first request's cost.
		if (this.actualCost == -1) {
			this.actualCost = this.actual.getWorstCaseCost(jreq);
		}
		return this.actualCost;
	}

///
//// hide methods
//

	/**
	 * Does this function's testing.
	 *
	 * @param o the operand
	 * @param matchFactory the factory for matches
	 * @param getAlreadyFilteredItemIds supplies the ids of items already filtered
	 */
	@Override
	protected final <M extends Matches<M>> M eval(final Operand o, final Matches.Factory<M> matchFactory, final Supplier<Set<Integer>> getAlreadyFilteredItemIds) {
		/*
		 * Runs the actual function.
		 */
		return this.actual.eval(o, matchFactory, getAlreadyFilteredItemIds);
	}

	/** If 'mods' has a pending filter update, this returns a new instance
	 * built from it. Otherwise, it returns the replacement for {@link #actual}
	 * if there is one, or a plain copy of this function.
	 */
	@Override
	public final EntryEvalFunction copy(final Evaluator.Modifications mods) {
		// A pending filter update takes priority over any replacement of 'actual'. A null update
		// is treated as an empty encoding, which gives a filter with no terms.
		if (mods.hasNextFilterUpdate()) {
			return createInstance(this.evalContext, mods.getUrl(), StringUtils.defaultString(mods.nextFilterUpdate()));
		}
		final EntryEvalFunction actualReplacement = mods.getReplacement(actual);
		if (actualReplacement == null) {
			// With no replacement for 'actual', the superclass copy is used.
			return super.copy(mods);
		}
		// The replacement is returned directly, so the copy is no longer a
		// SearchFilterSetMatchingFunction and loses the original encoding.
		return actualReplacement;
	}

///
//// ACCESS methods
//

	/** Returns the encoded filter set.
	 *
	 * @return the encoded filter expression string
	 */
	public final String getFilter() {
		return this.filterSet.getEncoding();
	}

	@Override
	protected final boolean canProduceItemMatches() {
		return this.actual.canProduceItemMatches();
	}

	/**	Returns the info string of the actual function, or the filter string if there is none.
	 */
	@Override
	protected final String toInfoString() {
		if (this.actual != null) {
			return this.actual.toInfoString();
		}
		return this.getFilter();
	}

}
