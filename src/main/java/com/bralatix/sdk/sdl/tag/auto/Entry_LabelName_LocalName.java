/*
 * Writes the local name of the current entry's label name to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getLocalName()}.
 */
public final class Entry_LabelName_LocalName extends Tag {
        
    public Entry_LabelName_LocalName(Configuration config) {
        super(config);
    }
    
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The entry-to-label-name chain is evaluated only when the helper invokes the lambda, so
        // the helper governs its failures.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName().getLocalName());
    }
    
}
