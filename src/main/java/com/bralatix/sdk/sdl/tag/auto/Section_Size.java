package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Return the current number of items in the section (context).
 */
public final class Section_Size extends Tag {

    public Section_Size(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The current item count is converted with String.valueOf inside the supplier, together
        // with the section lookup.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentSection().getSize()));
    }
 
} // end class Section_Size
