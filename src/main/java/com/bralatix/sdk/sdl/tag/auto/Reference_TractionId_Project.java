/*
 * Gives the base project tag the project held directly by the current reference's traction id,
 * with no original step, fetched through the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Reference_TractionId_Project
extends AbstractProjectTag
{
    public Reference_TractionId_Project(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    protected final Project getProject(Scope scope)
    {
        // Null is the fallback handed to the helper.
        return this.getObjectWithDefaultErrorHandling(scope, () ->
        {
            // Kept in the lambda so the helper decides when it runs.
            return scope.getCurrentReference().getTractionId().getProject();
        }, null);
    }
}
