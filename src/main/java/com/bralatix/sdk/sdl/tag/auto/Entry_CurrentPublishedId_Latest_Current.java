/*
 * Evaluates a boolean tag by following the scope's current entry to its current published id, then
 * to its latest item, and returning that item's isCurrent answer for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Latest_Current extends BooleanTag {
    public Entry_CurrentPublishedId_Latest_Current(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).isCurrent(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Either logged exception lands here, so a null link or a runtime failure reads as false.
        return (false);
    }
}
