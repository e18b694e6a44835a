package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Render the minimum number of items required in the current section.
 */
public final class Section_Min extends Tag {

    public Section_Min(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The minimum is converted with String.valueOf inside the supplier, so the helper's error
        // handling also covers the section lookup.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentSection().getMin()));
    }
 
} // end class Section_Min
