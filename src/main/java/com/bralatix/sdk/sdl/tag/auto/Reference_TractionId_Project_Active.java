/*
 * Answers whether the current reference's traction id project is active, as a BooleanTag
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Reference_TractionId_Project_Active
extends BooleanTag
{
    public Reference_TractionId_Project_Active(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        // The check runs as a lambda inside the helper, which also receives false as its last
        // argument.
        return this.isTrueWithDefaultErrorHandling(scope, () ->
        {
            return scope.getCurrentReference().getTractionId().getProject().isActive();
        }, false);
    }
}
