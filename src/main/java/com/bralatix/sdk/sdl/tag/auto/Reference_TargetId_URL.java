package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.url
 * @category Reference
 * @response Return the appropriate URL of the target of the current Reference.
 */
public final class Reference_TargetId_URL extends Tag
{
    public Reference_TargetId_URL(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The URL is built with the scope's current URL generator, so the output depends on the
        // scope. The value is passed through unconverted to the non-empty check.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getURL(aScope.getCurrentUrlGenerator()));
    }
}
