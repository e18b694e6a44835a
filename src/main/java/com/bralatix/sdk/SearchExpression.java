package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.SearchFilterSet;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.List;
import java.util.function.Predicate;

@SDL
public interface SearchExpression extends Predicate<Entry> {

    /**
     * These are useful for the infix expression case - and default to the AND relationship
     */
    public static final int IMPLIED_OR = 1;
    public static final int IMPLIED_AND = 2;
    /**
     * AND is the default operator that createInfixExpression(String) uses when no operator is
     * given.
     */
    public static final int IMPLIED_DEFAULT = IMPLIED_AND;

    // a way to create a search expression that produces a conjunction of the given expressions
    public static SearchExpression getConjunction(SearchExpression... exprs) {
        // Null entries are skipped, so a null or all-null argument list gives null, and a single
        // non-null expression comes back unchanged instead of being wrapped. For (a, null, b) the
        // result is a.getConjunctionWith(b).
        SearchExpression result = null;
        
        for(SearchExpression expr : exprs) {
            if(expr != null) {
                if(result==null) {
                    result = expr;
                } else {
                    result = result.getConjunctionWith(expr);
                }
            }
        }
        
        return result;
    }
    
    // a way to create a search expression that produces a disjunction of the given expressions
    public static SearchExpression getDisjunction(SearchExpression... exprs) {
        // Same folding as getConjunction: nulls are skipped, and with no non-null input the result
        // is null.
        SearchExpression result = null;
        
        for(SearchExpression expr : exprs) {
            if(expr != null) {
                if(result==null) {
                    result = expr;
                } else {
                    result = result.getDisjunctionWith(expr);
                }
            }
        }
        
        return result;
    }
    
    public String getDisplayText();

    public String getPrefixExpression();
    public String getInfixExpression();

    public List<String> getSearchTerms();

    public List<String> getLabels();
    public List<String> getLabelTerms();

    public default boolean isFulltext() {
        // Both a null list and an empty list count as not full-text.
        if(CollectionsUtil.isNullOrEmpty(getSearchTerms())) {
            return false;
        }

        return true;
    }

    SearchFilterSet getFilters();

    @SDL(ignore=true)
    public SearchExpression getConjunctionWith(SearchExpression other);

    @SDL(ignore=true)
    public SearchExpression getDisjunctionWith(SearchExpression other);
}
