/*
 * Reports whether the object that getOriginal returns for the current entry's original id is
 * entry-unlocked. Exceptions are logged and answer false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_OriginalId_Original_EntryUnlocked extends BooleanTag {
    public Entry_OriginalId_Original_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope pScope) {
        try {
            return pScope.getCurrentEntry().getOriginalId().getOriginal().isEntryUnlocked(pScope.getContext());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
        // Since errors also give false, this tag and the EntryLocked tag may both be false for the
        // same scope.
        return false;
    }

}
