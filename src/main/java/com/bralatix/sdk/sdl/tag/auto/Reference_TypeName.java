/*
 * Writes the type name of the scope's current reference, without going through the traction id.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TypeName
extends Tag
{
    public Reference_TypeName(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // getTypeName is on the reference itself, one step shallower than the Type tags that
            // call getType first.
            return scope.getCurrentReference().getTypeName();
        });
    }
}
