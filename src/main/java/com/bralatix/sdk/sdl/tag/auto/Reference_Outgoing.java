package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * @sdl.tag
 * @name reference.outgoing
 * @category Reference
 * @response Return whether a reference is outgoing or not.
 * @sample <sdl:reference.outgoing>ok</sdl:reference.outgoing>
 */
public final class Reference_Outgoing extends BooleanTag
{
    public Reference_Outgoing(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final boolean isTrue(Scope aScope)
    {
        // The outgoing flag is read inside a deferred lambda, so a failure anywhere in the chain
        // is left to the helper; false is the default passed.
        return isTrueWithDefaultErrorHandling(aScope,
                () -> aScope.getCurrentReference().isOutgoing(),
                false);
    }
}
