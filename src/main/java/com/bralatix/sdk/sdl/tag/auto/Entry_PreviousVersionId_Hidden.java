/*
 * Answers a boolean tag by asking the current entry's previous version id, in the scope's context,
 * whether it is hidden. A null or other runtime failure is logged and reported as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_Hidden extends BooleanTag {
    public Entry_PreviousVersionId_Hidden(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().isHidden(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // False here means an exception was caught, not that the version was found to be visible.
        return false;
    }

}
