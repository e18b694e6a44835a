/*
 * Evaluates a boolean tag. It takes the LabelName stored in the scope under current.LabelName,
 * follows its traction id to the original, and asks whether that original is hidden in the scope's
 * context. Failures are logged and answered with false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Originally from LabelName.TractionId.Original.Hidden

public final class LabelName_TractionId_Original_Hidden extends BooleanTag {
    public LabelName_TractionId_Original_Hidden(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            boolean retval = valueOf.getTractionId().getOriginal().isHidden(scope.getContext());
            return retval;
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // This line is reached only after a caught exception, so a false result can mean a failed
        // evaluation as well as an original that is not hidden.
        return false;
    }
}
