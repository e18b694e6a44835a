/*
 * Evaluates a boolean tag that returns isEntryUnlocked for the latest item reached from the
 * current entry through its current published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Latest_EntryUnlocked extends BooleanTag {
    public Entry_CurrentPublishedId_Latest_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            // False can come from a logged failure as well as from isEntryUnlocked, so a false
            // result does not by itself show the item is locked.
            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return (false);
    }
}
