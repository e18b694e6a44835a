/*
 * Evaluates a boolean tag that returns isPublished for the latest item behind the current entry's
 * current published id, in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Latest_Published extends BooleanTag {
    public Entry_CurrentPublishedId_Latest_Published(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).isPublished(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Only reached after a logged exception; a chain that resolves returns from inside the
        // try.
        return (false);
    }
}
