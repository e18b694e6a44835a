/*
 * Reports whether the object that getLatest returns for the current entry's original id is
 * historic. A failure is logged and answers false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_OriginalId_Latest_Historic extends BooleanTag {
    public Entry_OriginalId_Latest_Historic(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope pScope) {
        try {
            // Any NullPointerException, whether from a null link or from inside isHistoric, goes
            // to the missing-object warning.
            return pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).isHistoric(pScope.getContext());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
