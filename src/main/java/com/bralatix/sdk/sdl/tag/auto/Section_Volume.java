package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Return the volume for the current section (context).
 */
public final class Section_Volume extends Tag {

    public Section_Volume(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        // The volume is turned into text with String.valueOf; the lookup runs inside the supplier
        // under the helper's error handling.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentSection().getVolume()));
    }
 
} // end class Section_Volume
