package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Render the type for the current section (context).
 */
public final class Section_Type extends Tag {

    public Section_Type(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The type is written as returned, with no conversion, and a lookup failure goes to the
        // helper's default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentSection().getType());
    }
 
} // end class Section_Type
