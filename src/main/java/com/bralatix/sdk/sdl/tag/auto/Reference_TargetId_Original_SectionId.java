/*
 * Writes the section id of the target's original for the current reference through the inherited
 * write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.original.sectionid
 * @category Reference
 * @response Return the original SectionId of the target.
 */
public final class Reference_TargetId_Original_SectionId extends Tag
{
    public Reference_TargetId_Original_SectionId(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // Like the name tags, the section id goes to the helper unconverted; the deferred chain
        // runs reference, target id, original, then section id.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getOriginal().getSectionId());
    }
}
