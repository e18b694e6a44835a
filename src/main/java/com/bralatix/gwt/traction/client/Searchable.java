/*
 * Declares the exact, prefix, infix, ordered and pattern match tests a searchable item answers,
 * plus its completion HTML for a query.
 */
package com.bralatix.gwt.traction.client;

/**
 * Interface for objects which may be searched.
 */
public interface Searchable {

    public boolean isExactMatch (String test);

    public boolean isPrefixMatch (String test);

    public boolean isInfixMatch (String test);

    public boolean isOrderedMatch (String test);

    public boolean isPatternMatch (String pattern);

    public String getCompletionHtml (String query);
}
