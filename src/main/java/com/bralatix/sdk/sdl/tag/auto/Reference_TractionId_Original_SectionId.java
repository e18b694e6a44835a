/*
 * Writes the section id of the traction id's original for the current reference in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Original_SectionId
extends Tag
{
    public Reference_TractionId_Original_SectionId(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // getSectionId is returned without String.valueOf, so its value goes to the helper
            // unchanged, null included.
            return scope.getCurrentReference().getTractionId().getOriginal().getSectionId();
        });
    }
}
