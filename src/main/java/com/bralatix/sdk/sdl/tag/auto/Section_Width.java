/*
 * Writes the current section's width as text: String.valueOf turns the value from getWidth into a
 * string inside the supplier passed to the write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Return the width for the current section.
 */
public final class Section_Width extends Tag {

    public Section_Width(Configuration config) {
        super(config);
    }
    
    @Override    
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentSection().getWidth()));
    }
 
} // end class Section_Width
