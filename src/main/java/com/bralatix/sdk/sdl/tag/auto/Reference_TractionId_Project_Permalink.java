/*
 * Writes the permalink of the traction id's project, built with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Project_Permalink
extends Tag
{
    public Reference_TractionId_Project_Permalink(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Passing scope.getCurrentUrlGenerator() ties the link to whichever generator the
            // scope holds during this eval.
            return scope.getCurrentReference().getTractionId().getProject().getPermalink(scope.getCurrentUrlGenerator());
        });
    }
}
