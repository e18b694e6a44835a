/*
 * Asks the current LabelName whether it can be used in the scope's context, with no traction id
 * involved.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Originally from LabelName.canuse

public final class LabelName_canuse extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            LabelName valueOf = (LabelName) scope.getVariable("current.LabelName", LabelName.class);
            boolean retval = valueOf.canUse(scope.getContext());
            return retval;
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // A missing label or any runtime error gives false, the same result as a refusal from
        // canUse.
        return false;
    }
}
