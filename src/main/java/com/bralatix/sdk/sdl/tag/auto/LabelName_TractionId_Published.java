/*
 * Boolean template condition on the current label's traction id: it takes current.LabelName from
 * the scope and asks that id whether it is published there. When this cannot be done, it logs a
 * warning and falls back to false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Originally from LabelName.TractionId.Published

public final class LabelName_TractionId_Published extends BooleanTag {
    public LabelName_TractionId_Published(Configuration configuration) {
        super(configuration);
    }

    /**
     * Checks the id itself, not its original, in the scope's context. Returns false on any
     * failure.
     */
    public final boolean isTrue(Scope scope) {
        try {
            LabelName valueOf = scope.getVariable("current.LabelName", LabelName.class);
            // The chain has only two links here, so only a null label or a null traction id throws
            // NullPointerException.
            boolean retval = valueOf.getTractionId().isPublished(scope.getContext());
            return retval;
        }
        catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        }
        catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after one of the handlers has logged.
        return false;
    }
}
