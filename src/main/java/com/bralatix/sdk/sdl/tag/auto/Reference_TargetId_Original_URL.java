package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.targetid.original.url
 * @category Reference
 * @response Return the appropriate URL for the original target of the current Reference.
 */
public final class Reference_TargetId_Original_URL extends Tag
{
    public Reference_TargetId_Original_URL(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The URL is built with the scope's current URL generator, so the same original target can
        // give different URLs in different scopes. The URL is passed through unconverted.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                ()-> aScope.getCurrentReference().getTargetId().getOriginal().getURL(aScope.getCurrentUrlGenerator()));
    }
}
