package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.type
 * @category Reference
 * @response Return the type of target of the current Reference.
 */
public final class Reference_TargetId_Type extends Tag
{
    public Reference_TargetId_Type(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // String.valueOf writes the target's type in its string form. A null type becomes the text
        // "null", which is not empty, so it is still printed.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId().getType()));
    }
}
