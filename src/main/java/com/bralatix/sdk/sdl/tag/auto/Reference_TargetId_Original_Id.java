/*
 * Writes the id part of the target's original id for the current reference, using the inherited
 * write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.original.id
 * @category Reference
 * @response Return the original ID of the target.
 */
public final class Reference_TargetId_Original_Id extends Tag
{
    public Reference_TargetId_Original_Id(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // This reads getId on the original, while the sibling original tag writes the whole
        // original object; String.valueOf turns the id into text.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> String.valueOf(aScope.getCurrentReference().getTargetId().getOriginal().getId()));
    }
}
