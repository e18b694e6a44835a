/*
 * Writes the value of the scope's current search filter term as getValue returns it, with no
 * context-based formatting, through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.io.PrintWriter;

/**
 * Render the value for the current filter term.
 */
public final class SearchFilterTerm_Value extends Tag {

    public SearchFilterTerm_Value(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The term lookup and getter run lazily inside the supplier.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(SearchFilterTerm.class).getValue());
    }
 
} // end class SearchFilterTerm_Value
