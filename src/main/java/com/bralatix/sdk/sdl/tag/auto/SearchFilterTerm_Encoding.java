package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.io.PrintWriter;

/**
 * Render the encoding for the current search filter term.
 */
public final class SearchFilterTerm_Encoding extends Tag {

    public SearchFilterTerm_Encoding(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The current term is looked up by class on every evaluation; the lookup and getter
        // both run inside the supplier under the helper's error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(SearchFilterTerm.class).getEncoding());
    }
 
} // end class SearchFilterTerm_Encoding
