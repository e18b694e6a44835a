/*
 * Writes the URL of the current reference's traction id, built from the scope's current URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_URL
extends Tag
{
    public Reference_TractionId_URL(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // The generator comes from the same scope as the reference, so both are read at the
            // moment eval runs.
            return scope.getCurrentReference().getTractionId().getURL(scope.getCurrentUrlGenerator());
        });
    }
}
