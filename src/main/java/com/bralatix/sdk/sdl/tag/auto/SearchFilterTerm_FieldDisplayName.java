package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.io.PrintWriter;

/**
 * Render the field display name for the current search filter term.
 */
public final class SearchFilterTerm_FieldDisplayName extends Tag {

    public SearchFilterTerm_FieldDisplayName(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The display name comes from the term found by SearchFilterTerm.class; any failure in the
        // lookup falls to the helper's default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(SearchFilterTerm.class).getFieldDisplayName());
    }
 
} // end class SearchFilterTerm_FieldDisplayName
