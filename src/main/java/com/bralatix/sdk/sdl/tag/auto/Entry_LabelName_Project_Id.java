/*
 * Writes the id of the project of the current entry's label name as text to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Project#getId()}.
 */
public final class Entry_LabelName_Project_Id extends Tag {
    
    public Entry_LabelName_Project_Id(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // String.valueOf converts the project id to text for the writing helper, so an id of 7 is
        // written as "7".
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> String.valueOf(cx.getCurrentEntry().getLabelName()
            .getProject().getId()));
    }
    
}
