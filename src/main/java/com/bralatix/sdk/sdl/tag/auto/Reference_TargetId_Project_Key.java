package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.project.key
 * @category Reference
 * @response Return the key of the project the target resides in.
 * @see com.bralatix.sdk.Project
 */
public final class Reference_TargetId_Project_Key extends Tag
{
    public Reference_TargetId_Project_Key(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The project key is passed through without String.valueOf, so a null or empty key is left
        // to the helper's non-empty check instead of becoming "null".
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getProject().getKey());
    }
}
