/*
 * Writes the project name for the current reference's traction id, read from the scope at
 * evaluation time.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Project_Name
extends Tag
{
    public Reference_TractionId_Project_Name(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Unlike the display name tag, this reads getName; the value is returned to the helper
            // unconverted.
            return scope.getCurrentReference().getTractionId().getProject().getName();
        });
    }
}
