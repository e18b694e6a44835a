/*
 * Writes the fqid of the current reference's traction id as text, read from the scope at
 * evaluation time.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Fqid
extends Tag
{
    public Reference_TractionId_Fqid(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Two getters deep; String.valueOf converts whatever type getFqid returns.
            return String.valueOf(scope.getCurrentReference().getTractionId().getFqid());
        });
    }
}
