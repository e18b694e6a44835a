/*
 * Writes the compact rapid selector format of the current entry's label name to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getCompactRapidSelectorFormat()}.
 */
public final class Entry_LabelName_CompactRapidSelectorFormat extends Tag {
        
    public Entry_LabelName_CompactRapidSelectorFormat(Configuration config) {
        super(config);
    }
        
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The chain from entry to label name to format runs inside the lambda, so a failure at any
        // step arises within the helper call.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
                .getCompactRapidSelectorFormat());
    }
    
}
