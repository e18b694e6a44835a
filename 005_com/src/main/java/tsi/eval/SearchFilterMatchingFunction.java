/*
 * Acts as an entry-level pass/fail function that tests entries against a SearchFilter. The
 * constructor converts each filter term once into an EntryFieldSearchFilterTerm, and matches
 * combines the per-term results according to the filter type. Equality, the hash, the info string
 * and the predicate's text all derive from the filter alone. The print and token methods throw
 * UnsupportedOperationException, and getSearchExpressions only records the FILTER function type.
 * The worst-case cost is summed over the converted terms once and then cached.
 */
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

public final class SearchFilterMatchingFunction extends PassFailEntryLevelEvalFunction { 

	/**
	 * Terms that do not convert to a valid field are logged but still kept in the list. A warning
	 * carrying an IllegalArgumentException follows only when no term is valid, and a filter with
	 * no terms returns an empty list without any warning.
	 */
	private final static ImmutableList<? extends EntryFieldSearchFilterTerm> createEntryFieldSearchFilterTerm(SearchFilter filter){
		final ImmutableList.Builder<EntryFieldSearchFilterTerm> matchers = ImmutableList.<EntryFieldSearchFilterTerm>builder();
		EntryFieldSearchFilterTerm entryFieldTerm;
		boolean hasValid = false;

		final SearchFilterTerm[] terms = filter.getFilterTerms();
		if (terms.length == 0){
			return matchers.build();
		}
		
		for (final SearchFilterTerm term : terms){
			entryFieldTerm = term.toEntryFieldSearchFilterTerm(false);
			if (entryFieldTerm.isValid()){
				if (!hasValid) hasValid = true;
			}else{
				Debug.logWarning(Debug.eval, "Attempting to ignore unrecognized EntryField for the field name '" + term.getName() + "'.");
			}
			matchers.add(entryFieldTerm);
		}
		if (!hasValid){
			Debug.logWarning(Debug.eval, new IllegalArgumentException("filter: " + filter), "Failed to create any recognized EntryField matchers, which may mean that the corresponding filter function will not work as expected.");
		}
		return matchers.build();
	}

	private final SearchFilter filter;
    private final ImmutableList<? extends EntryFieldSearchFilterTerm> entryFieldTerms;
    
    /**
     * Gives the predicate the filter's encoding as its text.
     */
    private final class FilterFunctionEntryPredicate extends FunctionEntryPredicate{
    	@Override
    	public final String toString(){
    		return filter.getEncoding();
    	}
    }

	public SearchFilterMatchingFunction(EntryEvalContext evalContext, SearchFilter filter) {
		super(evalContext);
		this.filter = filter;
		this.entryFieldTerms = createEntryFieldSearchFilterTerm(this.filter);
	}

    @Override
	public final boolean equals(Object other){
		final SearchFilterMatchingFunction otherFunction;
		// Only the filter is compared, because entryFieldTerms is derived from it in the
		// constructor.
		if ((other instanceof SearchFilterMatchingFunction) && Objects.equals(this.filter, (otherFunction = (SearchFilterMatchingFunction)other).filter)){
			return true;
		}
		return false;
	}

    @Override
	public final int hashCode(){
		// The hash mixes in the FILTER node type but still depends only on the filter, which keeps
		// it consistent with equals.
		return Objects.hash(EntryEvalFunction.NodeType.FILTER, this.filter);
	}

	@Override
	public final EntryEvalFunction.NodeType getType(){
		return EntryEvalFunction.NodeType.FILTER;
	}
	@Override
	public final void printPreorder(StringBuilder result, EntryEvalContext prev){
		throw new UnsupportedOperationException();
	}

	@Override
	public final void printInorder(StringBuilder result, EntryEvalContext prev){
		throw new UnsupportedOperationException();
	}

	@Override
	public final void printDisplayText(StringBuilder result, EntryEvalContext prev){
		throw new UnsupportedOperationException();
	}

	@Override
	public final void getNonLeafTokens(NonLeafTokenSet set, EntryEvalContext prev){
		throw new UnsupportedOperationException();
	}

	@Override
	public final SearchExpressionList getSearchExpressions(SearchExpressionList set, EntryEvalContext prev){
		set.addFunction(FunctionType.FILTER);
		return set;
	}

	/**
	 * All three visit orders call the same visitor method, since this function has no child nodes
	 * to order.
	 */
	@Override
	public final boolean visitPreOrder(EntryEvalFunction.Visitor visitor){
		return visitor.onSearchFilterMatchingFunction(this);
	}
	
    @Override
    public final boolean visitInOrder(EntryEvalFunction.Visitor visitor){
    	return visitor.onSearchFilterMatchingFunction(this);
    }

    @Override
    public final boolean visitPostOrder(EntryEvalFunction.Visitor visitor){
    	return visitor.onSearchFilterMatchingFunction(this);
    }

    /**
     * Holds -1 until the first getWorstCaseCost call; after that the cost is never recomputed,
     * even for a different request.
     */
    private int filterCost = -1;
	@Override
	public final int getWorstCaseCost(JournalRequest_ jreq) {
		if (this.filterCost == -1){
			this.filterCost = 0;
			// The same set is passed to every term's cost call, so all terms of this filter share
			// it.
			final Set<EntryField> entryFieldsInThisFilter = new HashSet<EntryField>();
			for (EntryFieldSearchFilterTerm entryFieldTerm : this.entryFieldTerms){
				this.filterCost += entryFieldTerm.getWorstCastPredicateApplicationCost(jreq.getContext(), entryFieldsInThisFilter);
			}
		}
		return this.filterCost;
	}

	public final SearchFilter getFilter(){
		return this.filter;
	}


	public final List<? extends EntryFieldSearchFilterTerm> getFilterTerms(){
		return this.entryFieldTerms;
	}

	@Override
	protected final String toInfoString(){
		return this.filter.getEncoding();
	}

	@Override
	protected final AbstractEntryPredicate 	createEntryPredicate(){
		return new FilterFunctionEntryPredicate();
	}

	@Override
	protected final boolean entryMatches(final Operand operand){
		return matches(operand.entry);
	}

	/**
	 * Returns as soon as a term decides the result. ANY returns true on the first match, NONE
	 * returns false on the first match and ALL returns false on the first miss. If no term
	 * decides, ANY gives false and every other type gives true, so a filter with no terms fails
	 * only for ANY. For example, ANY over terms that evaluate to false and then true returns true
	 * at the second term.
	 */
	private final boolean matches(final AbstractEntry<?, ?, ?, ?, ?, ?, ?, ?> entry){
		final SearchFilter.Type filterType = this.filter.getType();
		boolean matches;
		for (EntryFieldSearchFilterTerm entryFieldTerm : this.entryFieldTerms){
			matches = entryFieldTerm.matches(entry); 
			switch(filterType){
			case ANY:
				if (matches){ // as soon as we get a match return true
					return true;
				}
				break;
			case NONE:
				if (matches){ // as soon as we get a match return false
					return false;
				}
				break;
			case ALL:
				if (!matches){ // as soon as we get a failure return false
					return false;
				}
				break;
			// Any other filter type ignores each term's result and falls through to the final
			// true.
			default: 
				break;
			}
		}

		// now we lack a decisive answer; evaluate the result of the overall logic
		return (filterType == SearchFilter.Type.ANY) ? false /*!foundMatch*/ : true /*allMatches*/;
	}
}
