/*
 * Renders the current entry's inline image count as text into the output writer, leaving failures
 * during the lookup to the inherited writing helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.Entry#getInlineImageCount()}.
 */
public final class Entry_InlineImageCount extends Tag {

    public Entry_InlineImageCount(Configuration config) {
        super(config);
    }

    public final void eval(Scope cx, PrintWriter out) {
        // String.valueOf turns the count into text before writing, so a count of 3 is written as
        // "3".
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> String.valueOf(cx.getCurrentEntry().getInlineImageCount()));
    }
    
}
