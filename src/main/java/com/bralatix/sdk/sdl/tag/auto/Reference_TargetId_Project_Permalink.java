package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.project.permalink
 * @category Reference
 * @response Return the permalink of the project the target of the current Reference resides in.
 * @see com.bralatix.sdk.Project
 */
public final class Reference_TargetId_Project_Permalink extends Tag
{
    public Reference_TargetId_Project_Permalink(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The permalink is built with the scope's current URL generator, so the output depends on
        // the scope being rendered. The value is passed through unconverted to the non-empty
        // check.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getProject().getPermalink(aScope.getCurrentUrlGenerator()));
    }
}
