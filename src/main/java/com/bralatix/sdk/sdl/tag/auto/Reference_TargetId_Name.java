/*
 * Writes the name of the current reference's target to the output by passing the lookup to the
 * inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.name
 * @category Reference
 * @response Return the name of the target.
 */
public final class Reference_TargetId_Name extends Tag
{
    public Reference_TargetId_Name(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // Unlike the id and entry tags, the name goes to the helper as returned, with no
        // String.valueOf conversion around it.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getName());
    }
}
