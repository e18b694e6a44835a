/*
 * Reports whether the object that getLatest returns for the current entry's original id is a
 * draft. Errors are logged and answer false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_OriginalId_Latest_Draft extends BooleanTag {
    public Entry_OriginalId_Latest_Draft(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope pScope) {
        try {
            // The scope's context is fetched twice, once for the lookup and once for the draft
            // test.
            return pScope.getCurrentEntry().getOriginalId().getLatest(pScope.getContext()).isDraft(pScope.getContext());
        } catch (NullPointerException e) {
        	logMissingObjectWarning(pScope, e);
        } catch (RuntimeException e) {
        	logWarning(pScope, e, "Unexpected SDL tag evaluation error");
        }
        // After a caught exception the result falls back to false, whatever the real state may be.
        return false;
    }

}
