/*
 * Boolean SDL tag: from the scope's "current.PageName" variable it reaches the traction id and
 * calls isEntryUnlocked with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * True only if the traction id's entry is unlocked in the scope's context.
 */
public final class PageName_TractionId_EntryUnlocked extends BooleanTag {
    public PageName_TractionId_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getVariable("current.PageName",com.bralatix.sdk.PageName.class).getTractionId().isEntryUnlocked(scope.getContext());
        } catch (NullPointerException e) {
            // Any null in the chain is reported here as a missing object rather than rethrown.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Both catch paths end here with false.
        return false;
    }

}
