/*
 * Answers a boolean tag by calling isEntryLocked, with the scope's context, on the previous
 * version id of the scope's current entry. Any runtime failure is logged and the answer becomes
 * false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_EntryLocked extends BooleanTag {
    public Entry_PreviousVersionId_EntryLocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().isEntryLocked(scope.getContext());
        } catch (NullPointerException npe) {
            // A missing entry or missing previous version id surfaces as this NullPointerException
            // and gets the missing-object warning.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
