/*
 * Writes the traction id project's URL, shaped by the URL generator and a type attribute.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Reference_TractionId_Project_Url
extends Tag
{
    public Reference_TractionId_Project_Url(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter writer)
    {
        this.writeNonEmptyWithDefaultErrorHandling(scope, writer, () ->
        {
            // The type attribute is resolved against the same scope on each eval, with null as
            // getAttributeValue's last argument.
            return scope.getCurrentReference().getTractionId().getProject().getUrl(scope.getCurrentUrlGenerator(), this.getAttributeValue("type", scope, null));
        });
    }
}
