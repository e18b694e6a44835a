/*
 * Gives the base reference-type tag the type of the scope's current reference by overriding its
 * getReferenceType hook and reading through the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.AbstractReferenceTypeTag;

public final class Reference_Type
extends AbstractReferenceTypeTag
{
    public Reference_Type(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    protected final ReferenceType getReferenceType(Scope scope)
    {
        // Null is the fallback, so getReferenceType may return null.
        return this.getObjectWithDefaultErrorHandling(scope, () ->
        {
            // Only one step from the scope, unlike the traction id tags.
            return scope.getCurrentReference().getType();
        }, null);
    }
}
