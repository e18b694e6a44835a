/*
 * Evaluates a boolean tag that reports whether the original behind the traction id of the scope's
 * current.LabelName is published in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Originally from LabelName.TractionId.Original.Published

public final class LabelName_TractionId_Original_Published extends BooleanTag {
    public LabelName_TractionId_Original_Published(Configuration configuration) {
        super(configuration);
    }

    public final boolean isTrue(Scope scope) {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            boolean retval = valueOf.getTractionId().getOriginal().isPublished(scope.getContext());
            return retval;
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Falling through to false after a logged exception makes a failed evaluation
        // indistinguishable from an unpublished original.
        return false;
    }
}
