/*
 * Writes the type of the traction id's original as text, for the scope's current reference.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Original_Type
extends Tag
{
    public Reference_TractionId_Original_Type(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Whatever getType returns is converted by String.valueOf before the helper sees it.
            return String.valueOf(scope.getCurrentReference().getTractionId().getOriginal().getType());
        });
    }
}
