/*
 * Evaluates a boolean tag that returns isHidden for the original of the current entry's current
 * published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Original_Hidden extends BooleanTag {
    public Entry_CurrentPublishedId_Original_Hidden(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            // A NullPointerException from a missing entry, published id or original is logged as a
            // missing object, and the tag evaluates to false.
            return scope.getCurrentEntry().getCurrentPublishedId().getOriginal().isHidden(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return (false);
    }
}
