/*
 * Writes the short name of the current entry's label name to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getShortName()}.
 */
public final class Entry_LabelName_ShortName extends Tag {
        
    public Entry_LabelName_ShortName(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The entry-to-label-name chain runs inside the lambda, so the writing helper handles a
        // failure at either step.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName().getShortName());
    }
    
}
