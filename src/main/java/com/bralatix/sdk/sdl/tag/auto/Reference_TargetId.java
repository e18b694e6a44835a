package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid
 * @category Reference
 * @response Return the target of the current Reference.
 */
public final class Reference_TargetId extends Tag
{
    public Reference_TargetId(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // String.valueOf turns a null target id into the text "null", which is not empty. A
        // missing target therefore prints "null" rather than nothing.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId()));
    }
}
