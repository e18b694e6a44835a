/*
 * Writes the display name of the project of the current entry's label name to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Project#getDisplayName()}.
 */
public final class Entry_LabelName_Project_DisplayName extends Tag {
    
    public Entry_LabelName_Project_DisplayName(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The whole chain from entry to label name to project to display name is deferred into the
        // lambda, so the helper sees any failure along it.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
            .getProject().getDisplayName());
    }
    
}
