/*
 * Resolves the latest object for the current entry's label-name traction id and tests isDraft on
 * it with the scope's context, returning false on any runtime failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Latest_Draft extends BooleanTag
{
    public Entry_LabelName_TractionId_Latest_Draft(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            // The same context object is given to both getLatest and isDraft, each obtained by a
            // separate scope.getContext() call.
            return scope.getCurrentEntry().getLabelName().getTractionId().getLatest(scope.getContext()).isDraft(scope.getContext());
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
