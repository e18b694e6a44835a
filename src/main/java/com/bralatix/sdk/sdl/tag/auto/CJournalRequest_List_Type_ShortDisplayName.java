/*
 * A text tag that writes the short display name of the type of the current journal request's list.
 * Unlike the list's own display name, this call takes no context argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_List_Type_ShortDisplayName extends Tag {

    public CJournalRequest_List_Type_ShortDisplayName(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final void eval(
        final Scope pScope,
        final PrintWriter pOut) {
        writeNonEmptyWithDefaultErrorHandling(
            pScope,
            pOut,
            () -> pScope.getCurrentJournalRequest().getList().getType().getShortDisplayName());
    }
}
