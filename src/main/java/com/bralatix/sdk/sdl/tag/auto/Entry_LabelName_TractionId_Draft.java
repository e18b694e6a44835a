/*
 * Tests isDraft on the traction id reached from the current entry's label name, passing the
 * scope's context, and answers false when the chain or the call fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Draft extends BooleanTag
{
    public Entry_LabelName_TractionId_Draft(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getLabelName().getTractionId().isDraft(scope.getContext());
        } catch (NullPointerException e)
        {
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            // A failure thrown inside isDraft is logged with a generic message and also returns
            // false, so the caller sees the same result as a genuine false.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
