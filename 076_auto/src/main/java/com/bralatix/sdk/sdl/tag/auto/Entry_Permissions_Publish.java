/*
 * Answers whether the current entry's permissions allow publishing. A null anywhere in the chain,
 * or any other runtime failure, is logged and yields false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Permissions_Publish extends BooleanTag {

    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPermissions().canPublish();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
