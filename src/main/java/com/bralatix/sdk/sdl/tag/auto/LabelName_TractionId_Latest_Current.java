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
public final class LabelName_TractionId_Latest_Current
extends BooleanTag
{
    public LabelName_TractionId_Latest_Current(Configuration configuration) {
        super(configuration);
    }

    /**
     * First resolves the latest traction ID, then checks whether that one is current, both in the
     * same context. A null at any step is logged and returns false.
     */
    public final boolean isTrue(Scope scope)
    {
        try {
            return scope.getVariable("current.LabelName", LabelName.class).getTractionId().getLatest(scope.getContext()).isCurrent(scope.getContext());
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
