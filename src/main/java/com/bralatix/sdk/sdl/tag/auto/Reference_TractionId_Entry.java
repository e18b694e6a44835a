/*
 * Writes the entry of the current reference's traction id, reached through the scope when eval
 * runs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Entry
extends Tag
{
    public Reference_TractionId_Entry(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // The getter chain runs inside the helper, so a failure at any link surfaces there, not in
        // eval.
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            return String.valueOf(scope.getCurrentReference().getTractionId().getEntry());
        });
    }
}
