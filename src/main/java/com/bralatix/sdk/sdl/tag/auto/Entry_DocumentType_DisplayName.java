/*
 * Writes the display name of the current entry's document type. The whole entry-then-type chain
 * sits in one lambda, so a failure at either step arises inside the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_DocumentType_DisplayName extends Tag
{
    public Entry_DocumentType_DisplayName (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final void eval (final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentEntry().getDocumentType().getDisplayName()
            );
    }
}
