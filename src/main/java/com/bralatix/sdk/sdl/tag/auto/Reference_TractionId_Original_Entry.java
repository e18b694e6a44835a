/*
 * Writes the entry of the original behind the current reference's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Original_Entry
extends Tag
{
    public Reference_TractionId_Original_Entry(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Three chained getters run inside the helper call, so a failure at any link arises
            // there, not directly in eval.
            return String.valueOf(scope.getCurrentReference().getTractionId().getOriginal().getEntry());
        });
    }
}
