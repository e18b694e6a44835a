/*
 * Reports whether the object that getOriginal returns for the current entry's original id is a
 * draft. Errors are logged and answer false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_OriginalId_Original_Draft extends BooleanTag {
    public Entry_OriginalId_Original_Draft(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope pScope) {
        try {
            // A NullPointerException from a null link, or from inside isDraft, ends in the
            // missing-object warning.
            return pScope.getCurrentEntry().getOriginalId().getOriginal().isDraft(pScope.getContext());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
