/*
 * Writes the key of the project of the current entry's label name to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Project#getKey()}.
 */
public final class Entry_LabelName_Project_Key extends Tag {
    
    public Entry_LabelName_Project_Key(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // Every link from entry to label name to project to key is evaluated inside the lambda,
        // within the writing helper's handling.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName().getProject().getKey());
    }
    
}
