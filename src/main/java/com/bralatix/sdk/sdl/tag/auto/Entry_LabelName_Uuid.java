/*
 * Writes the UUID of the current entry's label name as text to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getUuid()}.
 */
public final class Entry_LabelName_Uuid extends Tag {
    
    public Entry_LabelName_Uuid(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // String.valueOf converts the UUID to its text form before the writing helper receives it.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> String.valueOf(cx.getCurrentEntry().getLabelName().getUuid()));
    }
    
}
