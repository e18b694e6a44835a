/*
 * Writes the local name of the current reference's type object through the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_Type_LocalName
extends Tag
{
    public Reference_Type_LocalName(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // The lookup runs inside the helper via the lambda, so it sees the scope's reference
            // at that moment.
            return scope.getCurrentReference().getType().getLocalName();
        });
    }
}
