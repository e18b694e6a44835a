/*
 * Returns isEntryUnlocked for the latest object obtained through getLatest on the
 * current.PageNameOperation variable's tractionId, passing the scope's context at both steps.
 * Runtime exceptions are logged and the answer becomes false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.PageNameOperation;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PageNameOperation_TractionId_Latest_EntryUnlocked extends BooleanTag {
    public PageNameOperation_TractionId_Latest_EntryUnlocked(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final boolean isTrue(Scope scope) {
        try {
                return scope.getVariable("current.PageNameOperation", PageNameOperation.class).getTractionId().getLatest(scope.getContext()).isEntryUnlocked(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // This broader catch must stay after the NullPointerException one; swapped, the
            // narrower catch would be unreachable and the class would not compile.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
