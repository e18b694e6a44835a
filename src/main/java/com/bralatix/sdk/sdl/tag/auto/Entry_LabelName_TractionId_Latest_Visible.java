/*
 * Tests isVisible on the latest object of the current entry's label-name traction id with the
 * scope's context, returning false when the chain or the check fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Latest_Visible extends BooleanTag
{
    public Entry_LabelName_TractionId_Latest_Visible(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            // Both getLatest and isVisible are given the scope's context; any null reference along
            // the chain is caught below and turned into false.
            return scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).isVisible(scope.getContext());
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
