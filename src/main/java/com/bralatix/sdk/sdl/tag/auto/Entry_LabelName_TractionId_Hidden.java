/*
 * Tests isHidden, given the scope's context, on the traction id of the current entry's label name,
 * returning false whenever the chain or the check fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Hidden extends BooleanTag
{
    public Entry_LabelName_TractionId_Hidden(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getLabelName().getTractionId().isHidden(scope.getContext());
        } catch (NullPointerException e)
        {
            // A missing current entry, label name or traction id is reported through
            // logMissingObjectWarning and treated as not hidden.
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
