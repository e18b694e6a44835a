/*
 * Evaluates a Boolean SDL condition: whether the latest version, reached from the current entry's
 * published id, is hidden in the scope context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_CurrentPublishedId_Latest_Hidden extends BooleanTag {
    public Entry_CurrentPublishedId_Latest_Hidden(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {

        try {

            // Hidden and Visible are evaluated independently; when the chain breaks, both tags
            // report false.
            return scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).isHidden(scope.getContext());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
        // Reached only after one of the exceptions above was logged, because the try block returns
        // in every other case.
        return (false);
    }
}
