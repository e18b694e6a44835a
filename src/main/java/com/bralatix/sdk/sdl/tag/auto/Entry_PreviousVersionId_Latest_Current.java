/*
 * Resolves the latest version from the current entry's previous version id using the scope's
 * context, then asks that latest version whether it is current. Any runtime failure is logged and
 * gives false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_PreviousVersionId_Latest_Current extends BooleanTag {
    public Entry_PreviousVersionId_Latest_Current(Configuration configuration) {
        super(configuration);
    }


    public final boolean isTrue(Scope scope) {
        try {
            // getContext is read twice, once for getLatest and once for isCurrent. A null from
            // getLatest makes the second call throw the NullPointerException handled below.
            return scope.getCurrentEntry().getPreviousVersionId().getLatest(scope.getContext())
                    .isCurrent(scope.getContext());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
