/*
 * Tests isHidden on the latest object of the current entry's label-name traction id, using the
 * scope's context, and answers false when resolving or testing fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Latest_Hidden extends BooleanTag
{
    public Entry_LabelName_TractionId_Latest_Hidden(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).isHidden(scope.getContext());
        } catch (NullPointerException e)
        {
            // A missing entry, label name, traction id or latest object all end here with a logged
            // warning and false, so they cannot be told apart from the result.
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
