/*
 * Writes the key of the project behind the current reference's traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Project_Key
extends Tag
{
    public Reference_TractionId_Project_Key(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // getKey's value goes to the helper without conversion, so an absent key is null, not
            // the text null.
            return scope.getCurrentReference().getTractionId().getProject().getKey();
        });
    }
}
