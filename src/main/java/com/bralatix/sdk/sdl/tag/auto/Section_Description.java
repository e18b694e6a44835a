package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Render the current section (context) description if it is available.
 */
public final class Section_Description extends Tag {

    public Section_Description(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The description is read lazily, so a scope with no current section is handled by the
        // helper rather than failing in this method.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentSection().getDescription());
    }
 
} // end class Section_Description
