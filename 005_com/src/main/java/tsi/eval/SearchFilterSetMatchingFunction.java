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
 * Wraps a parsed SearchFilterSet and delegates evaluation, costing, search expressions and
 * traversal to a single "actual" function built from it, while printing keeps showing the original
 * filter encoding.
 */
public final class SearchFilterSetMatchingFunction extends EntryEvalFunction {

	private static final FunctionFactory FACTORY = new FunctionFactory() {
		
		@Override
		public final EntryEvalFunction createLeaf(
				EntryEvalContext evalContext, URLspec url, String data, boolean emptyAllowed) {
			
			return SearchFilterSetMatchingFunction.createInstance(evalContext, url, data);
		}

		@Override
		public final boolean isLeafFunction() {
			return true;
		}
	};
	
	public static final FunctionFactory getFactory() {
		return FACTORY;
	}


	public static final boolean isFilterExpression(String search) {
		// A filter expression needs an unescaped ':' past the first character; a colon at index 0,
		// or none at all, makes this return false, as does null.
		return (search!=null && 0<RsLookup.indexOfUnescaped(search, 0, ':'));
	}

	
	public static final SearchFilterSetMatchingFunction createInstance(EntryEvalContext evalContext, URLspec url, String filterSetEncoding) {
		SearchFilterSet filterSet = new SimpleSearchFilterSet(filterSetEncoding);
		EntryEvalFunction actual = createActualFunction(evalContext, url, filterSet);
		return new SearchFilterSetMatchingFunction(evalContext, filterSet, actual);
	}
	
	
	
	private static final EntryEvalFunction createActualFunction(
			EntryEvalContext evalContext, URLspec url, SearchFilterSet filterSet) 
	{
		// One function per SearchFilter in the set; the filters in a set are always combined with
		// AND below.
		List<EntryEvalFunction> useFunctions = new ArrayList<>();
		for (SearchFilter filter : filterSet.getFilters()) {
			// if an entire SearchFilter must be eval'd as a unit due to dependencies on
			// multiple SearchFilterTerms (e.g., because of a range search expression+), that 
			// SearchFilter will become a SearchFilterMatchingFunction; otherwise, its 
			// term(s) will be converted to separate eval functions that can be evaluated 
			// independently
			useFunctions.add(createFunction(evalContext, url, filter));
		}

		// An empty set yields a filter built from an empty encoding, which matches everything
		// rather than nothing.
		if (useFunctions.isEmpty()) {
			// construct a filter instance that is guaranteed to match everything
			return new SearchFilterMatchingFunction(evalContext, new SimpleSearchFilter("")); // NOPMD
		} else {
			return AND.getSingleOrCreateAND(useFunctions, evalContext); // NOPMD
		}
	}
	
	private static final EntryEvalFunction createFunction(
			EntryEvalContext evalContext, URLspec url, SearchFilter filter) 
	{
		// Terms split two ways: those with an independent matcher go to convertedFunctions, the
		// rest stay in filterTerms and are evaluated together as one rebuilt filter.
		List<EntryEvalFunction> convertedFunctions = new ArrayList<>();
		List<SearchFilterTerm> filterTerms = new ArrayList<>();
		for (SearchFilterTerm term : filter.getFilterTerms()) {
			EntryEvalFunction convertedFunction = createConvertedFunction(term, evalContext, url);
			if (convertedFunction == null) {
				filterTerms.add(term);
			} else {
				convertedFunctions.add(convertedFunction);
			}
		}
		
		// if NO SearchFilterTerms have been converted to independent matchers, just use the raw
		// filter for matching
		if (convertedFunctions.isEmpty()) {
			return new SearchFilterMatchingFunction(evalContext, filter);
		} 
		
		// if any terms were left unconverted, create a filter that uses those terms in order to
		// honor the semantics of the filter.
		if (! filterTerms.isEmpty()) {
			convertedFunctions.add(
					new SearchFilterMatchingFunction(
							evalContext, 
							createNewSearchFilterToJoinWithConvertedFilters(filter.getType(), filterTerms)));
		}
		
		// the semantics for each filter type are as follows:
		//   ANY:  a <OR> b <OR> ... <OR> z
		//   ALL:  a <AND> b <AND> ... <AND> z
		//   NONE: <NOT>(a <OR> b <OR> ... <OR> z)

		return switch(filter.getType()) {
			case ALL -> AND.getSingleOrCreateAND(convertedFunctions, evalContext);
			case NONE -> new NOT("NOT ", // NOPMD
					OR.getSingleOrCreateOR(convertedFunctions, evalContext), evalContext);
			case ANY -> OR.getSingleOrCreateOR(convertedFunctions, evalContext);
		};
		
	}
	
	/**
	 * Given a {@link SearchFilterTerm}, determines if it can be translated into an equivalent 
	 * {@link EntryEvalFunction}.
	 * 
	 * @param term A not-null {@link SearchFilterTerm}.
	 * 
	 * @param c The {@link EntryEvalContext} in which to run the logic that turns this search filter 
	 * term into a matcher function.
	 * 
	 * @return An instance of {@link EntryEvalFunction} that encapsulates the search filter term; 
	 * otherwise, null if the search term cannot be correctly translated to an equivalent matcher.
	 */
	private static final EntryEvalFunction createConvertedFunction(
			SearchFilterTerm term, // NOPMD
			EntryEvalContext c, 
			URLspec url)
	{
		// Returns null for any field with no dedicated matcher, and the caller then keeps that
		// term in the raw filter; the factory methods called here may also return null.
		EntryField field = term.getEntryField();
		if (field instanceof LabelNameBucketEntryField) {
			return createLabelNameBucketFilterFunction(
					term, c, url, 
					((LabelNameBucketEntryField) field).getLabelNameBucket());
		} 
		if (field instanceof ProjectEntryField) {
			return ProjectMatchingFunction.createFilterInstanceForSingleProject(term, c, url);
		} 
		// Only ORIGINAL attribution converts; other attribution display types fall through to
		// null.
		if (field instanceof AttributionEntryField && 
				((AttributionEntryField) field).getType() == Entry.AttributionDisplayType.ORIGINAL) {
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
		
		// if not one of the above cases, then term needs to be evaluated as part of the overall 
		// SearchFilter; is not convertible to an independent matching function
		return null;
	}
	
		
	private static final SimpleSearchFilter createNewSearchFilterToJoinWithConvertedFilters(
			SearchFilter.Type filterType, 
			List<? extends SearchFilterTerm> filterTerms)
	{
		// Callers only pass a non-empty list; an empty list throws rather than producing a filter
		// that would match everything.
		int sz = filterTerms.size();
		if (sz == 0) {
			throw new IllegalArgumentException("No filter terms.");
		}
		
		if (sz == 1) {
			// then no need for this to be t-sql multi-search syntax; better to just return a simple
			// filter that contains this (one) term
			SearchFilterTerm term = filterTerms.getFirst();
			return new SimpleSearchFilter(term.getEncoding());
		}
		
		//	at this point, we need to  put together a t-sql multi-search expression...
		
		String newEncoding;
		List<String> newFilterTermStrings = new ArrayList<>(sz);
		// For ALL, each term is prefixed with '+', giving something like "+a:x +b:y" so every term
		// is required.
		if (filterType == SearchFilter.Type.ALL) {
			// then list of terms only needs to be AND'd together via t-sql
			for (SearchFilterTerm term : filterTerms) {
				newFilterTermStrings.add("+"+EntryField.createSearchFilter(term.getName(), term.getValue()));
			}
			newEncoding = StringUtil.join(newFilterTermStrings, ' '); // NOPMD
		} else {
			// then list of terms represents an OR expression...
			for (SearchFilterTerm term : filterTerms) {
				newFilterTermStrings.add(
						EntryField.createSearchFilter(term.getName(), term.getValue()));
			}

			// need to AND the entire parenthesized list...
			newEncoding = "+("+StringUtil.join(newFilterTermStrings, ' ')+")";  // NOPMD
		}

		return  new SimpleSearchFilter(newEncoding);
	}
	
	
	private static final EntryEvalFunction createLabelNameBucketFilterFunction(
			SearchFilterTerm term, EntryEvalContext c, URLspec url, LabelNameBucket bucket) 
	{
		// Buckets that can't interpret term values return null, so the term stays in the raw
		// filter.
		if (!(bucket instanceof LabelNameSearchTermInterpreter)) {
			return null;
		}
		
		// extract the label names included in this term from whatever value is included in the
		// search filter expression
		Set<? extends LabelName_> labelNames = 
				((LabelNameSearchTermInterpreter)bucket).getSearchTermLabelNames(term, url);
		// No label names resolved means no matcher, and the term falls back to the raw filter
		// instead of an empty AND.
		if (labelNames.isEmpty()) {
			return null;
		}
				
		List<LabelMatchingFunction> matcherFunctions;
		// Any failure while building a matcher drops the whole term back to raw filtering instead
		// of aborting the search.
		try {
			matcherFunctions = labelNames.stream()
				.map(ln -> LabelMatchingFunction.createInstance(ln, c))
				.collect(Collectors.toList());
		} catch (Exception e) {
			Debug.logWarning(
					Debug.eval, 
					e, 
					"Failed to convert search filter term "+term+" into equivalent label name matchers");
			return null;
		}

		// Every resolved label name must match; a term that names several labels therefore
		// requires all of them.
		return AND.getSingleOrCreateAND(matcherFunctions, c);
	}


	private final EntryEvalFunction actual;
	private final SearchFilterSet filterSet;

	// worst-case cost of the actual function; -1 until first computed
	private int actualCost;
	
	private SearchFilterSetMatchingFunction(
			EntryEvalContext c,
			SearchFilterSet filterSet, 
			EntryEvalFunction actual
	) {
		this(c, filterSet, actual, -1);
	}
	
	private SearchFilterSetMatchingFunction(
			EntryEvalContext c,
			SearchFilterSet filterSet, 
			EntryEvalFunction actual, 
			int actualCost
	) {
		super(c);
		this.filterSet = filterSet;
		this.actual = actual;
		this.actualCost = actualCost;
	}


	@Override
	public final boolean equals(Object o) {
		// Equality and hash depend only on the actual function, not the filter encoding, so two
		// encodings that build equal functions compare equal.
		if (o instanceof SearchFilterSetMatchingFunction other) {
			if (Objects.equals(actual, other.actual)) { // NOPMD
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return Objects.hash(NodeType.FILTER, actual); // NOPMD
	}
	
	
	@Override
	protected final <M extends Matches<M>> M eval(
			Operand o, 
			Matches.Factory<M> matchFactory, 
			Supplier<Set<Integer>> getAlreadyFilteredItemIds) 
	{
		return actual.eval(o, matchFactory, getAlreadyFilteredItemIds);
	}

	
	@Override
	public final EntryEvalFunction.NodeType getType() {
		return NodeType.FILTER;
	}
	
	@Override
	public final void printPreorder(StringBuilder result, EntryEvalContext prev) {
		boolean c = contextChange(result, prev);
		result.append("(f ");
		result.append(getFilter());
		result.append(")");
		if (c) {
			result.append(")");
		}
	
	}
	
	@Override
	public final void printInorder(StringBuilder result, EntryEvalContext prev) {
		boolean c = inorderContextChange(result, prev);
		result.append("f(");
		result.append(getFilter());
		result.append(")");
		if (c) {
			result.append(")");
		}
	}
	
	@Override
	public final void printDisplayText(StringBuilder result, EntryEvalContext prev) {
		boolean c = inorderContextChange(result, prev);
		result.append("filter(");
		result.append(getFilter());
		result.append(")");
		if (c) {
			result.append(")");
		}
	}
	
	@Override
	public final SearchExpressionList getSearchExpressions(SearchExpressionList set, EntryEvalContext prev) {
		return actual.getSearchExpressions(set, prev);
	}

	
	@Override
	public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev) {
		boolean c = inOrderContextChange(set.curToken, prev);
		set.curToken.append("f(");
		set.tokens.addElement(set.curToken.toString());
		set.curToken = new StringBuilder();
		set.curToken.append(")");
		if (c) {
			set.curToken.append(")");
		}
	}
	

	@Override
	public final boolean visitPreOrder(EntryEvalFunction.Visitor visitor) {
		// Both pre-order and in-order visits are routed to the actual function's post-order
		// traversal.
		return actual.visitPostOrder(visitor);
	}
	

	@Override
	public final boolean visitInOrder(EntryEvalFunction.Visitor visitor) {
		return actual.visitPostOrder(visitor);
	}
	

	@Override
	public final boolean visitPostOrder(EntryEvalFunction.Visitor visitor) {
		return actual.visitPostOrder(visitor);
	}
	
	@Override
	public final int getWorstCaseCost(JournalRequest_ jreq) {
		if (actualCost==-1) {
			actualCost = actual.getWorstCaseCost(jreq);
		}
		return actualCost;
	}
	
	
	@Override
	public final EntryEvalFunction copy(Evaluator.Modifications mods) {
		// A pending filter update rebuilds the function from the new encoding, with null treated
		// as "", and ignores other replacements.
		if (mods.hasNextFilterUpdate()) {
			return createInstance(this.evalContext, mods.getUrl(), 
					StringUtils.defaultString(mods.nextFilterUpdate()));
		}
		
		// Without a replacement for the actual function, the base copy is used; otherwise this
		// wrapper is dropped and the replacement returned directly.
		EntryEvalFunction actualReplacement = mods.getReplacement(actual);
		if (actualReplacement == null) {
			return super.copy(mods);
		}
		
		return actualReplacement;
	}
	
	

	public final String getFilter() {
		return this.filterSet.getEncoding();
	}

	@Override
	protected final boolean canProduceItemMatches() {
		return actual.canProduceItemMatches();
	}

	@Override
	protected final String toInfoString() {
		// Falls back to the filter encoding when no actual function is set.
		if (actual != null) {
			return actual.toInfoString();
		} else {
			return getFilter();
		}
	}

}
