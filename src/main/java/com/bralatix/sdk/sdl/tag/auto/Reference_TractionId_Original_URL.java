/*
 * Writes a URL for the traction id's original, built with the URL generator the scope currently
 * holds.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Original_URL
extends Tag
{
    public Reference_TractionId_Original_URL(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Reference and URL generator both come from the scope, so the URL reflects its state
            // at eval time.
            return scope.getCurrentReference().getTractionId().getOriginal().getURL(scope.getCurrentUrlGenerator());
        });
    }
}
