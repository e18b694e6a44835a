package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * @sdl.tag
 * @name reference.description
 * @category Reference
 * @response Return the description of the current Reference.
 */
public final class Reference_Description extends Tag
{
    public Reference_Description(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final void eval(Scope aScope, PrintWriter anOut)
    {
        // The description lookup is wrapped in a lambda, so it runs only when the helper calls it,
        // inside the helper's own default error handling.
        writeNonEmptyWithDefaultErrorHandling(aScope,
                anOut,
                () -> aScope.getCurrentReference().getDescription());
    }
}
