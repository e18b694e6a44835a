/*
 * Resolves the latest version from the current entry's previous version id in the scope's context
 * and calls isEntryUnlocked on it. Any runtime failure is logged and gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_Latest_EntryUnlocked extends BooleanTag {
    public Entry_PreviousVersionId_Latest_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().getLatest(scope.getContext())
                    .isEntryUnlocked(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // Because failures give false here too, both the locked and unlocked tags can answer false
        // for the same entry.
        return false;
    }

}
