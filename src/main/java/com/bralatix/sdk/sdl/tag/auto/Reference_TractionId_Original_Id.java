/*
 * Writes the id of the traction id's original, read from the scope's current reference when eval
 * runs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Original_Id
extends Tag
{
    public Reference_TractionId_Original_Id(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // String.valueOf converts the id for output, also covering a numeric getId.
            return String.valueOf(scope.getCurrentReference().getTractionId().getOriginal().getId());
        });
    }
}
