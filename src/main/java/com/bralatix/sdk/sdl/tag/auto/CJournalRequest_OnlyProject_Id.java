/*
 * A text tag that writes the id of the only-project of the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_OnlyProject_Id extends Tag {

    public CJournalRequest_OnlyProject_Id(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final void eval(
        final Scope pScope,
        final PrintWriter pOut) {
        // The id goes through String.valueOf before writing, so an id of 42 becomes the text 42.
        writeNonEmptyWithDefaultErrorHandling(
            pScope,
            pOut,
            () -> String.valueOf(pScope.getCurrentJournalRequest().getOnlyProject().getId()));
    }
}
