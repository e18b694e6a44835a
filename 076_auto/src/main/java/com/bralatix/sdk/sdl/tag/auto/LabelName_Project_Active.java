package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 *@sdl-tag
 *  description: Evaluates to true if the label name's project is active, otherwise false.
 *@end
 */
public final class LabelName_Project_Active
extends BooleanTag
{
    /**
     * Reports whether the label name's project is active. Any failure, including a missing label
     * or project, is logged and read as false, so templates treat absence as inactive.
     */
    public final boolean isTrue(Scope scope)
    {
        try {
            return ((LabelName) scope.getVariable("current.LabelName", LabelName.class)).getProject().isActive();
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
