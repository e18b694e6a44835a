/*
 * Evaluates a boolean tag that returns isHistoric for the latest item behind the current entry's
 * current published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Latest_Historic extends BooleanTag {
    public Entry_CurrentPublishedId_Latest_Historic(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).isHistoric(scope.getContext());
        }
        catch (NullPointerException ne) {

            // NullPointerException must be caught before RuntimeException because it is a
            // subclass; reversing the two catches would not compile.
            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        return (false);
    }
}
