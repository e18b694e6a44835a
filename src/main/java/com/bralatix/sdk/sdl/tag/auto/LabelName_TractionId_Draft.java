/*
 * Reports whether the traction ID of the scope's current LabelName is in draft mode, checked
 * against the scope's context. Any runtime failure in the lookup is logged and makes it false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *@sdl-tag
 *  description: Evaluates to true if the traction ID is draft mode, otherwise false.
 *@end
 */
public final class LabelName_TractionId_Draft
extends BooleanTag
{
    public LabelName_TractionId_Draft(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope)
    {
        try {
            return scope.getVariable("current.LabelName", LabelName.class).getTractionId().isDraft(scope.getContext());
        }
        catch(NullPointerException exception) {
            // A null link in the chain, such as a LabelName with no traction ID, is logged here.
            logMissingObjectWarning(scope, exception);
        }
        catch(RuntimeException exception) {
            logWarning(scope, exception, "Unexpected SDL tag evaluation error");
        }

        // Reached only after a logged exception, so errors read as false.
        return false;
    }
}
