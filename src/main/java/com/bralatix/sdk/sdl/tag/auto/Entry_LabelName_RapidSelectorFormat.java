/*
 * Writes the rapid selector format of the current entry's label name to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getRapidSelectorFormat()}.
 */
public final class Entry_LabelName_RapidSelectorFormat extends Tag {
        
    public Entry_LabelName_RapidSelectorFormat(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The chain from entry to label name to format is deferred into the lambda, so the writing
        // helper governs a failure at any step.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
                .getRapidSelectorFormat());
    }
    
}
