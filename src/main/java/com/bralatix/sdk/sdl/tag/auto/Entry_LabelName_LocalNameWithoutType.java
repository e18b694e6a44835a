/*
 * Writes the local name without type of the current entry's label name to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getLocalNameWithoutType()}.
 */
public final class Entry_LabelName_LocalNameWithoutType extends Tag {
        
    public Entry_LabelName_LocalNameWithoutType(Configuration config) {
        super(config);
    }
    
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // Each call in the chain from entry to label name to value runs inside the lambda, keeping
        // every link under the helper's handling.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
            .getLocalNameWithoutType());
    }
    
}
