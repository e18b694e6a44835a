/*
 * Writes the current entry's entry type as text. String.valueOf converts whatever getEntryType
 * returns before the inherited write helper sees it, and the whole lookup is deferred in a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_EntryType extends Tag
{
    public Entry_EntryType (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final void eval (final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> String.valueOf(scope.getCurrentEntry().getEntryType())
            );
    }
}
