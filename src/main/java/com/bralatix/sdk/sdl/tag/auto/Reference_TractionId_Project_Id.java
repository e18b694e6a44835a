/*
 * Writes the id of the traction id's project for the scope's current reference, as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Project_Id
extends Tag
{
    public Reference_TractionId_Project_Id(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // The project id is passed through String.valueOf, which also accepts primitive
            // numbers.
            return String.valueOf(scope.getCurrentReference().getTractionId().getProject().getId());
        });
    }
}
