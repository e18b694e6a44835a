/*
 * Evaluates a boolean tag that returns isDraft for the original of the current entry's current
 * published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Original_Draft extends BooleanTag {
    public Entry_CurrentPublishedId_Original_Draft(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getOriginal().isDraft(scope.getContext());
        }
        catch (NullPointerException ne) {

            // Catching NullPointerException first is required since it subclasses
            // RuntimeException; a null original lands here and the tag becomes false.
            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return (false);
    }
}
