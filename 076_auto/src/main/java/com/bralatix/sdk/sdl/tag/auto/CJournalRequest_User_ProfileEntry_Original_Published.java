/*
 * Tests whether the original of the current journal request user's profile entry is published,
 * checked against the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class CJournalRequest_User_ProfileEntry_Original_Published extends BooleanTag {
    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().isPublished(scope.getContext());
        } catch(NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // A failure and "not published" both give false, so a caller cannot tell them apart.
        return false;
    }
}
