/*
 * Writes the active name of the current reference's type object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_Type_ActiveName
extends Tag
{
    public Reference_Type_ActiveName(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Two getters from the reference, getType then getActiveName; the string goes to the
            // helper unconverted.
            return scope.getCurrentReference().getType().getActiveName();
        });
    }
}
