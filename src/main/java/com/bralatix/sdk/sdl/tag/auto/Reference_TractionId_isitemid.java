/*
 * Answers whether the current reference's traction id is an item id, as a BooleanTag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Reference_TractionId_isitemid
extends BooleanTag
{
    public Reference_TractionId_isitemid(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        // isItemId is read through the scope on each isTrue call, so the answer follows the
        // scope's current reference.
        return this.isTrueWithDefaultErrorHandling(scope, () ->
        {
            return scope.getCurrentReference().getTractionId().isItemId();
        }, false);
    }
}
