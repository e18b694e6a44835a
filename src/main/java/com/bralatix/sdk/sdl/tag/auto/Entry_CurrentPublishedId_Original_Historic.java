/*
 * Evaluates a boolean tag that returns isHistoric for the original of the current entry's current
 * published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Original_Historic extends BooleanTag {
    public Entry_CurrentPublishedId_Original_Historic(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getOriginal().isHistoric(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a logged exception; a resolved chain returns isHistoric's answer from
        // inside the try.
        return (false);
    }
}
