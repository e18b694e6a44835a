/*
 * Writes the display name of the project linked to the current reference's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Project_DisplayName
extends Tag
{
    public Reference_TractionId_Project_DisplayName(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Four calls deep (scope, reference, traction id, project); the string is returned
            // unconverted to the helper.
            return scope.getCurrentReference().getTractionId().getProject().getDisplayName();
        });
    }
}
