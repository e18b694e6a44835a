package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Render the maximum number of items allowed in the current section (context).
 */
public final class Section_Max extends Tag {

    public Section_Max(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // String.valueOf turns the maximum into text for the writer; the conversion runs inside
        // the supplier with the section lookup.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentSection().getMax()));
    }
 
} // end class Section_Max
