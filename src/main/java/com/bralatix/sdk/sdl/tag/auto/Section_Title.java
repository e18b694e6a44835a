package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Render the current section (context) title if it is available.
 */
public final class Section_Title extends Tag {

    public Section_Title(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The title is read lazily so that a missing current section is handled by the helper's
        // default error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentSection().getTitle());
    }
 
} // end class Section_Title
