/*
 * A text tag that writes the display name of the current journal request's list. The name is asked
 * for with the scope's context, so the result can depend on that context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_List_DisplayName extends Tag {

    public CJournalRequest_List_DisplayName(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final void eval(
        final Scope pScope,
        final PrintWriter pOut) {
        writeNonEmptyWithDefaultErrorHandling(
            pScope,
            pOut,
            () -> pScope.getCurrentJournalRequest().getList().getDisplayName(pScope.getContext()));
    }
}
