package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchFilterTerm;

import java.io.PrintWriter;

/**
 * Render the field name for the current search filter term.
 */
public final class SearchFilterTerm_FieldName extends Tag {

    public SearchFilterTerm_FieldName(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // This is the raw field name; the display name is rendered by a separate tag, so choose
        // which one a template needs.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(SearchFilterTerm.class).getFieldName());
    }
 
} // end class SearchFilterTerm_FieldName
