/*
 * Answers this boolean tag by reading the current.PageNameOperation scope variable, following
 * getTractionId, and asking isEntryLocked with the scope's context; any runtime exception in that
 * chain makes the answer false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_EntryLocked extends BooleanTag {
    public PageNameOperation_TractionId_EntryLocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        try {
                return scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().isEntryLocked(scope.getContext());
        } catch (NullPointerException e) {
            // A null anywhere along the chain ends here and is logged as a missing object rather
            // than thrown to the caller.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
