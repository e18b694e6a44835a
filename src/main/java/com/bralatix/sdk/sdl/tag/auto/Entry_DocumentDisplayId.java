/*
 * Writes the current entry's document display id to the tag output. The scope lookup is deferred
 * into a lambda that runs only when the inherited write helper invokes it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_DocumentDisplayId extends Tag
{
    public Entry_DocumentDisplayId (final Configuration cfg)
    {
        super(cfg);
    }

    @Override
    public final void eval (final Scope scope, final PrintWriter out)
    {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentEntry().getDocumentDisplayId()
            );
    }
}
