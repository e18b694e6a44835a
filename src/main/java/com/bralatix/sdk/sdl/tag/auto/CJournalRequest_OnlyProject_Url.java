/*
 * A text tag that writes a URL for the current journal request's only-project. It combines the
 * scope's current URL generator with the tag's own "type" attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class CJournalRequest_OnlyProject_Url extends Tag {

    public CJournalRequest_OnlyProject_Url(final Configuration pConfiguration) {
        super(pConfiguration);
    }

    @Override
    public final void eval(
        final Scope pScope,
        final PrintWriter pOut) {
        writeNonEmptyWithDefaultErrorHandling(
            pScope,
            pOut,
            () -> pScope.getCurrentJournalRequest().getOnlyProject().getUrl(
                pScope.getCurrentUrlGenerator(),
                getAttributeValue(
                    "type",
                    pScope,
                    null)));
    }
}
