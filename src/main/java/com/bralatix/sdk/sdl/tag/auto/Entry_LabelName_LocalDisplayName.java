/*
 * Writes the local display name of the current entry's label name, obtained for the scope's
 * current journal request, to the output writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getLocalDisplayName(CJournalRequest)}.
 */
public final class Entry_LabelName_LocalDisplayName extends Tag {
        
    public Entry_LabelName_LocalDisplayName(Configuration config) {
        super(config);
    }
    
    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The lambda defers the label name lookup and the journal request read, so failures in
        // either surface inside the writing helper.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
                .getLocalDisplayName(cx.getCurrentJournalRequest()));
    }
    
}
