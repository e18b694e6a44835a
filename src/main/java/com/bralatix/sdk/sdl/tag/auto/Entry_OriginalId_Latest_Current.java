/*
 * Reports whether the object that getLatest returns for the current entry's original id is
 * current. Both calls take the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_OriginalId_Latest_Current extends BooleanTag {
    public Entry_OriginalId_Latest_Current(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope pScope) {
        try {
            // A NullPointerException thrown inside these calls is caught below just like a null
            // link in the chain.
            return pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).isCurrent(pScope.getContext());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
        // This line is reached only after a logged exception, so a missing object looks the same
        // to callers as a real false.
        return false;
    }

}
