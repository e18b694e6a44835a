package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *@sdl-tag
 *  description: Evaluates to true if the traction ID refers to an historical version of the label
    name (used for viewing the project's history), otherwise false.
 *@end
 */
public final class LabelName_TractionId_Historic
extends BooleanTag
{
    public LabelName_TractionId_Historic(Configuration configuration) {
        super(configuration);
    }

    /**
     * Checks, with the scope's context, whether the traction ID points at an historical version
     * used for project history. Any failure is logged and reported as false, meaning not historic.
     */
    public final boolean isTrue(Scope scope)
    {
        try {
            return scope.getVariable("current.LabelName", LabelName.class).getTractionId().isHistoric(scope.getContext());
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
