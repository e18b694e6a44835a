/*
 * Writes the passive name of the current reference's type object.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_Type_PassiveName
extends Tag
{
    public Reference_Type_PassiveName(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // Returned without conversion, so a null passive name is passed on to the helper
            // unchanged.
            return scope.getCurrentReference().getType().getPassiveName();
        });
    }
}
