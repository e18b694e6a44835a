/*
 * Writes the value of the scope's current search filter term as the term formats it, given the
 * scope's context, through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.io.PrintWriter;

/**
 * Render the term in user-friendly viewing format where possible.
 */
public final class SearchFilterTerm_FormattedValue extends Tag {

    public SearchFilterTerm_FormattedValue(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The context is fetched inside the supplier, so it is read at each evaluation rather than
        // when the tag is built.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(SearchFilterTerm.class).getFormattedValue(scope.getContext()));
    }
 
} // end class SearchFilterTerm_FormattedValue
