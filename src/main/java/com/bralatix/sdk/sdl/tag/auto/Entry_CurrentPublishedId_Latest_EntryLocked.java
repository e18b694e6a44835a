/*
 * Evaluates a boolean tag returning isEntryLocked for the latest item behind the current entry's
 * current published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Latest_EntryLocked extends BooleanTag {
    public Entry_CurrentPublishedId_Latest_EntryLocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            // The calls run left to right; a null return at any step throws NullPointerException
            // on the next call, which is logged as a missing object and makes the tag false.
            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).isEntryLocked(scope.getContext());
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
