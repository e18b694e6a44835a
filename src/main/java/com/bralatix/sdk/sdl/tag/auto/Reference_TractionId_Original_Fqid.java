/*
 * Writes the fqid of the traction id's original for the scope's current reference, as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Original_Fqid
extends Tag
{
    public Reference_TractionId_Original_Fqid(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // String.valueOf turns the fqid into text whatever its declared type.
            return String.valueOf(scope.getCurrentReference().getTractionId().getOriginal().getFqid());
        });
    }
}
