/*
 * Answers whether the current reference's traction id is an item, as a BooleanTag condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Reference_TractionId_isitem
extends BooleanTag
{
    public Reference_TractionId_isitem(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        return this.isTrueWithDefaultErrorHandling(scope, () ->
        {
            // The lambda is evaluated by the helper, so a failure in the scope or getter calls
            // arises inside it.
            return scope.getCurrentReference().getTractionId().isItem();
        }, false);
    }
}
