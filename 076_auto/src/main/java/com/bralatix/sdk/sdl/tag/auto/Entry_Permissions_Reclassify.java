/*
 * Reports whether the current entry's permissions allow reclassification, returning false when the
 * lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Permissions_Reclassify extends BooleanTag {

    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPermissions().canReclassify();
        } catch (NullPointerException npe) {
            // Caught before RuntimeException because NullPointerException is its subclass;
            // reversing the order would not compile.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
