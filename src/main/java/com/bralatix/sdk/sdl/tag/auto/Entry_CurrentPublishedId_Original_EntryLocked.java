/*
 * Evaluates a boolean tag that returns isEntryLocked for the original of the current entry's
 * current published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Original_EntryLocked extends BooleanTag {
    public Entry_CurrentPublishedId_Original_EntryLocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getOriginal().isEntryLocked(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Both catches log and continue, so a chain that cannot be resolved reads as false.
        return (false);
    }
}
