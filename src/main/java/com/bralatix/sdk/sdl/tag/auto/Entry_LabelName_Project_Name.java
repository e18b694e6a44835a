/*
 * Writes the name of the project of the current entry's label name to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Project#getName()}.
 */
public final class Entry_LabelName_Project_Name extends Tag {
    
    public Entry_LabelName_Project_Name(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The lookup chain runs only when the helper invokes the lambda, so a failure at any link
        // arises within that call.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName().getProject().getName());
    }
    
}
