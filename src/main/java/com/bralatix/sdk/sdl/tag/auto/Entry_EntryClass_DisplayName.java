/*
 * Writes the display name of the current entry's entry class. The entry and entry-class lookups
 * sit in one lambda that runs inside the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_EntryClass_DisplayName extends Tag
{
    public Entry_EntryClass_DisplayName (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final void eval (final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentEntry().getEntryClass().getDisplayName()
            );
    }
}
