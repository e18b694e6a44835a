/*
 * Evaluates a boolean tag that reports whether the original behind the traction id of the scope's
 * current.LabelName is visible in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Originally from LabelName.TractionId.Original.Visible

public final class LabelName_TractionId_Original_Visible extends BooleanTag {
    public LabelName_TractionId_Original_Visible(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            boolean retval = valueOf.getTractionId().getOriginal().isVisible(scope.getContext());
            return retval;
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // This line is reached only after a logged exception, so false also stands for a failed
        // evaluation, not only an original that is not visible.
        return false;
    }
}
