package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.id
 * @category Reference
 * @response Return the ID of the target of the current Reference.
 */
public final class Reference_TargetId_Id extends Tag
{
    public Reference_TargetId_Id(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // String.valueOf turns a null id into the text "null", which is not empty. A numeric id is
        // written as its decimal text, for example 42 becomes "42".
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId().getId()));
    }
}
