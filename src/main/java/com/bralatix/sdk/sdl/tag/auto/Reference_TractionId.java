/*
 * Writes the traction id of the scope's current reference as text, looked up anew on every eval
 * call and handed to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId
extends Tag
{
    public Reference_TractionId(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // String.valueOf yields the text null for a null reference.
            return String.valueOf(scope.getCurrentReference().getTractionId());
        });
    }
}
