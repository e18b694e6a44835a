/*
 * Answers whether the current reference's traction id is an item number, as a BooleanTag
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Reference_TractionId_isitemnumber
extends BooleanTag
{
    public Reference_TractionId_isitemnumber(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        // Same helper and false argument as the other traction id checks; only the final getter,
        // isItemNumber, differs.
        return this.isTrueWithDefaultErrorHandling(scope, () ->
        {
            return scope.getCurrentReference().getTractionId().isItemNumber();
        }, false);
    }
}
