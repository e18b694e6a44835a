/*
 * Reports whether the object that getLatest returns for the current entry's original id is
 * entry-locked, passing the scope's context to both calls.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_OriginalId_Latest_EntryLocked extends BooleanTag {
    public Entry_OriginalId_Latest_EntryLocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope pScope) {
        try {
            return pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).isEntryLocked(pScope.getContext());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
        // Any caught exception ends here, so missing data and an unlocked result both come back as
        // false.
        return false;
    }

}
