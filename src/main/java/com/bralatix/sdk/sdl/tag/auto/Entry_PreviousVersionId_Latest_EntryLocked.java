/*
 * Resolves the latest version from the current entry's previous version id in the scope's context,
 * then asks it whether its entry is locked. Failures are logged and the tag answers false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_Latest_EntryLocked extends BooleanTag {
    public Entry_PreviousVersionId_Latest_EntryLocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().getLatest(scope.getContext())
                    .isEntryLocked(scope.getContext());
        } catch (NullPointerException npe) {
            // Covers a null current entry, a null previous version id or a null result from
            // getLatest.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
