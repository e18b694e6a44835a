/*
 * Template condition that is true when the current label's traction id, read through
 * current.LabelName, is visible in the scope's context. Any runtime failure is logged and yields
 * false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Originally from LabelName.TractionId.Visible

public final class LabelName_TractionId_Visible extends BooleanTag {
    public LabelName_TractionId_Visible(Configuration configuration) {
        super(configuration);
    }

    /**
     * Visibility of the id itself in the scope's context. An unresolvable label evaluates to
     * false.
     */
    public final boolean isTrue(Scope scope) {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // This asks the traction id directly, without getOriginal, so only the label and its
            // id must be non-null.
            boolean retval = valueOf.getTractionId().isVisible(scope.getContext());
            return retval;
        }
        catch (NullPointerException e) {
            // Logs the null link as a missing object, after which the method returns false below.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
