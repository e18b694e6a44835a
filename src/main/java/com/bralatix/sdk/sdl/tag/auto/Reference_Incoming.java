package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * @sdl.tag
 * @name reference.incoming
 * @category Reference
 * @response Return whether a reference is incoming or not.
 * @sample <sdl:reference.incoming>ok</sdl:reference.incoming>
 */
public final class Reference_Incoming extends BooleanTag
{
    public Reference_Incoming(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final boolean isTrue(Scope aScope)
    {
        // The incoming flag is read inside a deferred lambda, so a failure anywhere in the chain
        // is left to the helper; false is the default passed.
        return isTrueWithDefaultErrorHandling(aScope,
                () -> aScope.getCurrentReference().isIncoming(),
                false);
    }
}
