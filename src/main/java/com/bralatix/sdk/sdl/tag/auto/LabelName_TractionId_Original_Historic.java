/*
 * Evaluates a boolean tag that reports whether the original behind the traction id of the scope's
 * current.LabelName is historic in the scope's context. It answers false when evaluation fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Originally from LabelName.TractionId.Original.Historic

public final class LabelName_TractionId_Original_Historic extends BooleanTag {
    public LabelName_TractionId_Original_Historic(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            boolean retval = valueOf.getTractionId().getOriginal().isHistoric(scope.getContext());
            return retval;
        }
        catch (NullPointerException e) {
            // A null link anywhere in the chain surfaces here, whether it is the scope variable,
            // the traction id or the original. This catch has to come before the RuntimeException
            // one.
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
