package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

/**
 * @sdl.tag
 * @name reference.targetid.isitemnumber
 * @category Reference
 * @response Return true if the target of the reference is an itemnumber.
 */
public final class Reference_TargetId_isitemnumber extends BooleanTag
{
    public Reference_TargetId_isitemnumber(Configuration aConfiguration)
    {
        super(aConfiguration);
    }

    @Override
    public final boolean isTrue(Scope aScope)
    {
        // The item number check runs inside a deferred lambda, so a failure in the reference or
        // target id chain is left to the helper; false is passed.
        return isTrueWithDefaultErrorHandling(aScope,
                () -> aScope.getCurrentReference().getTargetId().isItemNumber(),
                false);
    }
}
