/*
 * Answers whether the current reference's traction id is an attachment, for use as a BooleanTag
 * condition.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class Reference_TractionId_isattachment
extends BooleanTag
{
    public Reference_TractionId_isattachment(Configuration configuration)
    {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        // The getter chain runs inside the helper; false is the third argument it receives.
        return this.isTrueWithDefaultErrorHandling(scope, () ->
        {
            return scope.getCurrentReference().getTractionId().isAttachment();
        }, false);
    }
}
