/*
 * Reports whether the object that getLatest returns for the current entry's original id is
 * entry-unlocked. A failure is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_OriginalId_Latest_EntryUnlocked extends BooleanTag {
    public Entry_OriginalId_Latest_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope pScope) {
        try {
            return pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).isEntryUnlocked(pScope.getContext());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
        // Because errors also answer false, this tag and the EntryLocked tag can both be false for
        // the same scope.
        return false;
    }

}
