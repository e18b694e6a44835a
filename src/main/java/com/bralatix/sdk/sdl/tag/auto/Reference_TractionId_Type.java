/*
 * Writes the type of the current reference's traction id as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Type
extends Tag
{
    public Reference_TractionId_Type(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // String.valueOf converts the type for output; a null type reference becomes the text
            // null.
            return String.valueOf(scope.getCurrentReference().getTractionId().getType());
        });
    }
}
