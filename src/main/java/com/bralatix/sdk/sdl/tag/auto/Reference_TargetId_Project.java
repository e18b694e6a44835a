package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.tag.AbstractProjectTag;

/**
 * @sdl.tag
 * @name reference.targetid.project
 * @category Reference
 * @response Return the project the target resides in.
 * @see com.bralatix.sdk.Project
 */
public final class Reference_TargetId_Project extends AbstractProjectTag
{
    public Reference_TargetId_Project(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    protected final Project getProject(Scope aScope)
    {
        // The project comes straight from the target id. The lambda defers the chain to the
        // helper, and null is passed as the default.
        return getObjectWithDefaultErrorHandling(aScope,
                () -> aScope.getCurrentReference().getTargetId().getProject(),
                null);
    }
}
