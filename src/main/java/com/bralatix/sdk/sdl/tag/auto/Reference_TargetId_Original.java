/*
 * Writes the target's original id, found through the current reference, to the output via the
 * inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.original
 * @category Reference
 * @response Return the original ID of the target.
 */
public final class Reference_TargetId_Original extends Tag
{
    public Reference_TargetId_Original(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The original id object itself, not one of its fields, is turned into text by
        // String.valueOf, so its text form decides the output.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId().getOriginal()));
    }
}
