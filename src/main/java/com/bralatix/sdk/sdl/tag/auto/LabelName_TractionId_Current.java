package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *@sdl-tag
 *  description: Evaluates to true if the traction ID refers to the current version of the label
    name, otherwise false.
 *@end
 */
public final class LabelName_TractionId_Current
extends BooleanTag
{
    public LabelName_TractionId_Current(Configuration configuration) {
        super(configuration);
    }

    /**
     * Checks, against the scope's context, whether the traction ID is the current version. Any
     * failure, including a missing label or ID, is logged and returns false.
     */
    public final boolean isTrue(Scope scope)
    {
        try {
            return scope.getVariable("current.LabelName", LabelName.class).getTractionId().isCurrent(scope.getContext());
        }
        catch(NullPointerException exception) {
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }

        return false;
    }
}
