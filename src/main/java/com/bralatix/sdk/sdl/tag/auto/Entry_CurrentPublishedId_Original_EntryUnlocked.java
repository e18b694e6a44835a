/*
 * Evaluates a boolean tag that returns isEntryUnlocked for the original of the current entry's
 * current published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Original_EntryUnlocked extends BooleanTag {
    public Entry_CurrentPublishedId_Original_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getOriginal().isEntryUnlocked(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // A logged failure also gives false, so false here does not by itself mean the original is
        // locked.
        return (false);
    }
}
