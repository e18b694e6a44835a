/*
 * Writes the singular display text of the current entry's entry class. Both lookups are deferred
 * in a lambda until the inherited write helper invokes it, so any failure surfaces there.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_EntryClass_DisplayTextSingular extends Tag
{
    public Entry_EntryClass_DisplayTextSingular (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final void eval (final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentEntry().getEntryClass().getDisplayTextSingular()
            );
    }
}
