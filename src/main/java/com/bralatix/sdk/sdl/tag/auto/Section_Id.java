/*
 * Writes the id of the scope's current section to the output through the inherited write helper;
 * nothing is returned to the caller.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Return the current section (context) id.
 */
public final class Section_Id extends Tag {

    public Section_Id(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentSection().getId());
    }
 
} // end class Section_Id
