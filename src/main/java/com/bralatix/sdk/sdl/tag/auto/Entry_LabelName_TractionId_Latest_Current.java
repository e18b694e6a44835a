/*
 * Resolves the latest object of the current entry's label-name traction id with the scope's
 * context and tests isCurrent on it, answering false when anything in the chain fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Latest_Current extends BooleanTag
{
    public Entry_LabelName_TractionId_Latest_Current(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            // scope.getContext() is called twice, once for getLatest and once for isCurrent; a
            // null from getLatest throws here and is handled as a missing object.
            return scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext());
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
