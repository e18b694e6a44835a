/*
 * Evaluates a boolean SDL condition by walking from the scope's current entry through getLabelName
 * and getTractionId, then calling isCurrent with the scope's context; any runtime failure makes
 * the condition false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_LabelName_TractionId_Current extends BooleanTag
{
    public Entry_LabelName_TractionId_Current(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope)
    {
        try
        {
            return scope.getCurrentEntry().getLabelName().getTractionId().isCurrent(scope.getContext());
        } catch (NullPointerException e)
        {
            // A null anywhere in the chain, from getCurrentEntry to getTractionId, ends up here,
            // so a missing label name or traction id reads as false instead of stopping
            // evaluation.
            logMissingObjectWarning(scope, e);
            return false;
        } catch (RuntimeException e)
        {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
            return false;
        }
    }
}
