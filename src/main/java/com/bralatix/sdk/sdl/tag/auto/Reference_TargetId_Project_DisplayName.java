package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.project.displayname
 * @category Reference
 * @response Return the display name of the project the target resides in.
 * @see com.bralatix.sdk.Project
 */
public final class Reference_TargetId_Project_DisplayName extends Tag
{
    public Reference_TargetId_Project_DisplayName(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The display name of the target's project is passed through without String.valueOf, so a
        // null or empty value is left to the helper's non-empty check.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getProject().getDisplayName());
    }
}
