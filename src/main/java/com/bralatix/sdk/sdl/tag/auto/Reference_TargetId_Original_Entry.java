/*
 * Writes the entry of the original id behind the current reference's target, with the lookup run
 * by the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.original.entry
 * @category Reference
 * @response Return the original entry of the target.
 */
public final class Reference_TargetId_Original_Entry extends Tag
{
    public Reference_TargetId_Original_Entry(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The chain goes reference, then target id, then original, then entry; the lambda lets the
        // helper run all of it, and String.valueOf makes the result text.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId().getOriginal().getEntry()));
    }
}
