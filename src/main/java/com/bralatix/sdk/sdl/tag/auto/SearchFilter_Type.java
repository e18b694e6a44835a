package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilter;

import java.io.PrintWriter;

/**
 * Render the type for the current search filter.
 */

public final class SearchFilter_Type extends Tag {

    public SearchFilter_Type(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // String.valueOf converts the type to text for the writer; the lookup and conversion
        // both run inside the supplier.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrent(SearchFilter.class).getType()));
    }
 
} // end class SearchFilter_Type
