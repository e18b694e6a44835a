/*
 * Resolves the latest object for the current entry's label-name traction id and tests isHistoric
 * on it with the scope's context, returning false on any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Latest_Historic extends BooleanTag
{
    public Entry_LabelName_TractionId_Latest_Historic(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            // getLatest and isHistoric both receive the scope's context, each through its own
            // scope.getContext() call made while the expression is evaluated.
            return scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).isHistoric(scope.getContext());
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
