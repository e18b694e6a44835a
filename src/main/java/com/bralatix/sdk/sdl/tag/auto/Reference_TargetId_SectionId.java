/*
 * Writes the section id of the current reference's target to the output through the inherited
 * write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.sectionid
 * @category Reference
 * @response Return the SectionId of the target.
 */
public final class Reference_TargetId_SectionId extends Tag
{
    public Reference_TargetId_SectionId(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The section id is read straight from the target id, not its original, and passed to the
        // helper without String.valueOf.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getSectionId());
    }
}
