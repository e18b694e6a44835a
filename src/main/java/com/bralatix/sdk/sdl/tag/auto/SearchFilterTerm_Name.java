/*
 * Writes the name of the scope's current search filter term; the term is looked up by class on
 * each evaluation and handed to the inherited write helper as a supplier.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.io.PrintWriter;

/**
 * Render the name for the current search filter term.
 */
public final class SearchFilterTerm_Name extends Tag {

    public SearchFilterTerm_Name(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(SearchFilterTerm.class).getName());
    }
 
} // end class SearchFilterTerm_Name
