/*
 * A text tag that writes the display name of the current journal request's only-project. The
 * getter chain runs inside the helper, so a failure while resolving the project is handled there.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_OnlyProject_DisplayName extends Tag {

    public CJournalRequest_OnlyProject_DisplayName(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final void eval(
        final Scope pScope,
        final PrintWriter pOut) {
        writeNonEmptyWithDefaultErrorHandling(
            pScope,
            pOut,
            () -> pScope.getCurrentJournalRequest().getOnlyProject().getDisplayName());
    }
}
