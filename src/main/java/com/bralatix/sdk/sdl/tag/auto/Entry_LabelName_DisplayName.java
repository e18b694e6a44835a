/*
 * Writes the display name of the current entry's label name, obtained for the scope's current
 * journal request, to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getDisplayName(CJournalRequest)}.
 */
public final class Entry_LabelName_DisplayName extends Tag {
        
    public Entry_LabelName_DisplayName(Configuration config) {
        super(config);
    }

    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // Entry and journal request are both taken from the scope passed in, and the whole chain
        // is deferred until the helper calls it.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
                .getDisplayName(cx.getCurrentJournalRequest()));
    }
    
}
