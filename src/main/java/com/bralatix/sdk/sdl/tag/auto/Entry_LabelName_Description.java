/*
 * Writes the description of the current entry's label name, as obtained for the scope's current
 * journal request, to the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL tag corresponding to {@link com.bralatix.sdk.LabelName#getDescription(CJournalRequest)}.
 */
public final class Entry_LabelName_Description extends Tag {

    public Entry_LabelName_Description(Configuration config) {
        super(config);
    }

    @Override
	public final void eval(Scope cx, PrintWriter out) {
        // The journal request comes from the same scope as the entry, and both are read only when
        // the helper runs the lambda.
        writeNonEmptyWithDefaultErrorHandling(cx, out, () -> cx.getCurrentEntry().getLabelName()
                .getDescription(cx.getCurrentJournalRequest()));
    }
    
}
