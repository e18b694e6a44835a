package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * @sdl.tag
 * @name reference.positive
 * @category Reference
 * @response Return whether a reference is positive or not.
 * @sample <sdl:reference.positive>ok</sdl:reference.positive>
 */
public final class Reference_Positive extends BooleanTag
{
    public Reference_Positive(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final boolean isTrue(Scope aScope)
    {
        // The positive flag is read inside a deferred lambda, so a failure anywhere in the chain
        // is left to the helper; false is the default passed.
        return isTrueWithDefaultErrorHandling(aScope,
                () -> aScope.getCurrentReference().isPositive(),
                false);
    }
}
