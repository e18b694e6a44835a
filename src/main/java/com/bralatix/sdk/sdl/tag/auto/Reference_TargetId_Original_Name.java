/*
 * Writes the name held by the original of the current reference's target, passing the lookup to
 * the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.original.name
 * @category Reference
 * @response Return the original name of the target.
 */
public final class Reference_TargetId_Original_Name extends Tag
{
    public Reference_TargetId_Original_Name(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The name is handed over as returned, without String.valueOf, matching the plain name tag
        // for the target itself.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getOriginal().getName());
    }
}
