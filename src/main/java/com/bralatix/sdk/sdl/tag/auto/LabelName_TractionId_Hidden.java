/*
 * Reports whether the traction ID of the scope's current LabelName is hidden in the scope's
 * context. Any runtime failure is logged and read as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *@sdl-tag
 *  description: Evaluates to true if the traction ID is hidden, otherwise false.
 *@end
 */
public final class LabelName_TractionId_Hidden
extends BooleanTag
{
    public LabelName_TractionId_Hidden(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try {
            return scope.getVariable("current.LabelName", LabelName.class).getTractionId().isHidden(scope.getContext());
        }
        catch(NullPointerException exception) {
            // A null in the chain, for example a LabelName with no traction ID, is logged as a
            // missing-object warning instead of propagating out of isTrue.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }

        return false;
    }
}
