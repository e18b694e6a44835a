/*
 * A text tag that writes the id of the list belonging to the scope's current journal request. The
 * two-step getter chain runs only when the helper invokes the lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_List_Id extends Tag {

    public CJournalRequest_List_Id(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final void eval(
        final Scope pScope,
        final PrintWriter pOut) {
        writeNonEmptyWithDefaultErrorHandling(
            pScope,
            pOut,
            () -> pScope.getCurrentJournalRequest().getList().getId());
    }
}
