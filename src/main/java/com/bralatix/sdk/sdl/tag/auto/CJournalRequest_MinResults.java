/*
 * A text tag that writes the minimum-results setting of the scope's current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_MinResults extends Tag {

    public CJournalRequest_MinResults(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final void eval(
        final Scope pScope,
        final PrintWriter pOut) {
        // String.valueOf converts the value to text, so a setting of 0 is written as 0.
        writeNonEmptyWithDefaultErrorHandling(
            pScope,
            pOut,
            () -> String.valueOf(pScope.getCurrentJournalRequest().getMinResults()));
    }
}
