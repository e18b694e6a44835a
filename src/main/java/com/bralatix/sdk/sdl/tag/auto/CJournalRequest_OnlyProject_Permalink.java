/*
 * A text tag that writes a permalink for the current journal request's only-project. The link is
 * built with the scope's current URL generator, so its result depends on the generator active in
 * that scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_OnlyProject_Permalink extends Tag {

    public CJournalRequest_OnlyProject_Permalink(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final void eval(
        final Scope pScope,
        final PrintWriter pOut) {
        writeNonEmptyWithDefaultErrorHandling(
            pScope,
            pOut,
            () -> pScope.getCurrentJournalRequest().getOnlyProject().getPermalink(pScope.getCurrentUrlGenerator()));
    }
}
