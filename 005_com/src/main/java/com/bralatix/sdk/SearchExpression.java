package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.search.SearchFilterSet;

import java.util.List;
import java.util.function.Predicate;

/**
 * A search expression, usable as a predicate on entries.
 */

@SDL
public interface SearchExpression extends Predicate<Entry> {
    /**
     * Join unannotated terms with OR.
     */
    int IMPLIED_OR = 1;

    /**
     * Join unannotated terms with AND.
     */
    int IMPLIED_AND = 2;

    /**
     * The default joining of unannotated terms.
     */
    int IMPLIED_DEFAULT = IMPLIED_AND;

    /**
     * Construct a SearchExpression that matches only if all of the given expressions
     * match.  Nulls are skipped.
     *
     * @param expressions search expressions to combine with And operations
     * @return the combined expression of the non-null members, or null if there are none
     */
    static SearchExpression getConjunction(SearchExpression... expressions) {
        // Stays null until the first non-null expression is seen. An empty argument list, or one
        // holding only nulls, therefore returns null rather than a match-all expression, and
        // callers must handle that.
        SearchExpression andExpr = null;

        // Folds from left to right. For (a, null, b, c) the result is
        // a.getConjunctionWith(b).getConjunctionWith(c).
        for(SearchExpression expr : expressions) {
            if(null == expr) {
                // Nulls are skipped, so a missing filter adds no constraint instead of causing a
                // NullPointerException.
                continue;
            } else if(null == andExpr) {
                // The first non-null expression is used as-is, with no wrapping. A single argument
                // therefore comes back as the same instance that was passed in.
                andExpr = expr;
            } else {
                // Combining is delegated to the instance methods, so the implementation of the
                // left-hand expression decides how the combined result is built.
                andExpr = andExpr.getConjunctionWith(expr);
            }
        }

        // Null only when no argument was non-null.
        return andExpr;
    }

    /**
     * Construct a SearchExpression that matches if at least one of the given expressions
     * matches.  Nulls are skipped.
     *
     * @param expressions search expressions to combine with Or operations
     * @return the combined expression of the non-null members, or null if there are none
     */
    static SearchExpression getDisjunction(SearchExpression... expressions) {
        // Same null-skipping left fold as getConjunction, using getDisjunctionWith instead. It
        // returns null when there are no non-null inputs.
        SearchExpression orExpr = null;

        for(SearchExpression expr : expressions) {
            if(null == expr) {
                // A null member adds nothing to the disjunction. If it did, every entry would
                // match or the call would fail.
                continue;
            } else if(null == orExpr) {
                // A lone non-null expression is returned unchanged.
                orExpr = expr;
            } else {
                // For (a, b, c) the result is a.getDisjunctionWith(b).getDisjunctionWith(c).
                orExpr = orExpr.getDisjunctionWith(expr);
            }
        }

        // Null only when no argument was non-null.
        return orExpr;
    }
    /**
     * Fetch a description of the expression for display.
     *
     * @return the display text
     */
    String getDisplayText();

    /**
     * Fetch the prefix-notation representation of this instance.
     *
     * @return the prefix expression string
     */
    String getPrefixExpression();

    /**
     * Fetch the infix-notation representation of this instance.
     *
     * @return the infix search expression
     */
    String getInfixExpression();

    /**
     * @return the list of search terms
     */
    List<String> getSearchTerms();

    /**
     * @return the list of labels
     */
    List<String> getLabels();

    /**
     * @return the list of label terms
     */
    List<String> getLabelTerms();

    /**
     * @return whether this is a fulltext search
     */
    boolean isFulltext();

    /**
     * @return the filter value of the expression
     */
    SearchFilterSet getFilters();

    /**
     * Construct a SearchExpression that matches when both this and the given expression match.
     *
     * @param searchExpression the other expression
     * @return the new value
     */
    @SDL(ignore=true)
    SearchExpression getConjunctionWith(SearchExpression searchExpression);

    /**
     * Construct a SearchExpression that matches when either this or the given expression matches.
     *
     * @param searchExpression the other expression
     * @return the new value
     */
    @SDL(ignore=true)
    SearchExpression getDisjunctionWith(SearchExpression searchExpression);
}
