/*
 * Writes the encoding of the scope's current search filter, meaning the filter itself rather than
 * one of its terms, by way of the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilter;

import java.io.PrintWriter;

/**
 * Render the encoding for the filter.
 */
public final class SearchFilter_Encoding extends Tag {

    public SearchFilter_Encoding(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(SearchFilter.class).getEncoding());
    }
 
} // end class SearchFilter_Encoding
