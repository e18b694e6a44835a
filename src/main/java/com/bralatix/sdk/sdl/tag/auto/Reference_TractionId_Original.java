/*
 * Writes the traction id's original, as text, for the scope's current reference.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Original
extends Tag
{
    public Reference_TractionId_Original(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // The original object itself is stringified, so the output is its toString text, or
            // the text null if getOriginal returns a null reference.
            return String.valueOf(scope.getCurrentReference().getTractionId().getOriginal());
        });
    }
}
