/*
 * Writes the id field of the current reference's traction id, converting it to text with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Id
extends Tag
{
    public Reference_TractionId_Id(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        // Each call reads scope.getCurrentReference() afresh, so output follows whatever reference
        // the scope holds at that moment.
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            return String.valueOf(scope.getCurrentReference().getTractionId().getId());
        });
    }
}
