/*
 * Gives the base project tag the project of the original behind the current reference's traction
 * id, fetched through the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

public final class Reference_TractionId_Original_Project
extends AbstractProjectTag
{
    public Reference_TractionId_Original_Project(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    protected final Project getProject(Scope scope)
    {
        // Null is the fallback passed in, so callers of getProject must accept null.
        return this.getObjectWithDefaultErrorHandling(scope, () ->
        {
            // Written as a lambda, this chain runs only if the helper calls it.
            return scope.getCurrentReference().getTractionId().getOriginal().getProject();
        }, null);
    }
}
