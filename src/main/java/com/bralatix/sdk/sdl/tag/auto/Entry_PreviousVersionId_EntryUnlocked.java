/*
 * Answers a boolean tag by calling isEntryUnlocked on the current entry's previous version id,
 * passing the scope's context. Failures are logged and yield false, so this tag and the
 * EntryLocked one can both be false at once.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_EntryUnlocked extends BooleanTag {
    public Entry_PreviousVersionId_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().isEntryUnlocked(scope
                    .getContext());
        } catch (NullPointerException npe) {
            // Nulls in the chain are reported as missing objects, not as unexpected errors.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
