/*
 * Resolves the latest version from the current entry's previous version id in the scope's context,
 * then asks whether that version is published. Null and other runtime failures are logged and
 * answer false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_Latest_Published extends BooleanTag {
    public Entry_PreviousVersionId_Latest_Published(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPreviousVersionId().getLatest(scope.getContext())
                    .isPublished(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // An exception gives the same false as a version that is not published.
        return false;
    }

}
