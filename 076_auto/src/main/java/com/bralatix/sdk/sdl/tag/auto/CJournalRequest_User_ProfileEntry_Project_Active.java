/*
 * Tests whether the project of the current journal request user's profile entry is active; unlike
 * the original's checks, isActive takes no context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Project_Active extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getProject().isActive();
        } catch(NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // False after any caught exception.
        return false;
    }
}
