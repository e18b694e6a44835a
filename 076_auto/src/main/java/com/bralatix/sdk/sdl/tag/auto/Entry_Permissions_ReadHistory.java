/*
 * Reports the current entry's read-history permission as a boolean tag value. Failures in the
 * lookup chain are logged and turn the result into false rather than propagating.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Permissions_ReadHistory extends BooleanTag {

    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPermissions().canReadHistory();
        } catch (NullPointerException npe) {
            // A null entry or permissions object is logged as a missing object rather than as an
            // unexpected error.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
