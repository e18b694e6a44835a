package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * @sdl.tag
 * @name reference.targetid.project.active
 * @category Reference
 * @response Return whether the project of the target is active or not.
 */
public final class Reference_TargetId_Project_Active extends BooleanTag
{
    public Reference_TargetId_Project_Active(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final boolean isTrue(Scope aScope)
    {
        // The active flag is read from the target's project. A failure anywhere in the chain is
        // left to the helper's default error handling, with false passed as the default.
        return isTrueWithDefaultErrorHandling(aScope,
                () -> aScope.getCurrentReference().getTargetId().getProject().isActive(),
                false);
    }
}
