/*
 * Answers whether the current entry's permissions allow reading drafts. A null entry or
 * permissions object, or any runtime failure, is logged and treated as false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class Entry_Permissions_ReadDrafts extends BooleanTag {

    public final boolean isTrue(Scope scope) {
        try {
            return scope.getCurrentEntry().getPermissions().canReadDrafts();
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
        // Reached only after one of the catch clauses has logged a failure.
        return false;
    }

}
