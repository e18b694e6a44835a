/*
 * Tells whether the project of the current LabelName's traction id is active; unlike the
 * visibility checks, isActive takes no context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Originally from LabelName.TractionId.Project.Active

public final class LabelName_TractionId_Project_Active extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            LabelName valueOf = (LabelName) scope.getVariable("current.LabelName", LabelName.class);
            boolean retval = valueOf.getTractionId().getProject().isActive();
            return retval;
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // False stands for both an inactive project and a failed lookup, and the caller cannot
        // tell the two apart.
        return false;
    }
}
