/*
 * Writes the rapid selector format of the current reference's type object as supplied by the
 * scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_Type_RapidSelectorFormat
extends Tag
{
    public Reference_Type_RapidSelectorFormat(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // getRapidSelectorFormat's result is handed to the helper as is; no String.valueOf is
            // applied here.
            return scope.getCurrentReference().getType().getRapidSelectorFormat();
        });
    }
}
