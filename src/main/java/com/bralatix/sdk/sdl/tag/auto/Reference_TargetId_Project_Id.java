package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.project.id
 * @category Reference
 * @response Return the id of the project the target resides in.
 * @see com.bralatix.sdk.Project
 */
public final class Reference_TargetId_Project_Id extends Tag
{
    public Reference_TargetId_Project_Id(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // String.valueOf turns the project id into text, for example 7 becomes "7". A null id
        // becomes "null", which is not empty, so it is written.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId().getProject().getId()));
    }
}
