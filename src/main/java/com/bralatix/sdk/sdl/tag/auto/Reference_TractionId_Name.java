/*
 * Writes the name of the current reference's traction id through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Name
extends Tag
{
    public Reference_TractionId_Name(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // No String.valueOf here: getName's result is returned as is, so a null name reaches
            // the helper as null rather than the text null.
            return scope.getCurrentReference().getTractionId().getName();
        });
    }
}
