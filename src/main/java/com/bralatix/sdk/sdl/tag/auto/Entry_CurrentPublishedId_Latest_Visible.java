/*
 * Evaluates a boolean tag that returns isVisible for the latest item behind the current entry's
 * current published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Latest_Visible extends BooleanTag {
    public Entry_CurrentPublishedId_Latest_Visible(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).isVisible(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Every failure path ends here, so the tag is false unless the full chain resolves and
        // isVisible returns true.
        return (false);
    }
}
