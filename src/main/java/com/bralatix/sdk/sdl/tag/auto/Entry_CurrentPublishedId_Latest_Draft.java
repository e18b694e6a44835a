/*
 * Evaluates a boolean tag that is true when the latest item, reached via the current entry's
 * current published id, reports isDraft for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Latest_Draft extends BooleanTag {
    public Entry_CurrentPublishedId_Latest_Draft(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).isDraft(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Both catch blocks log and fall through, so an unresolvable chain yields false rather
        // than an exception.
        return (false);
    }
}
