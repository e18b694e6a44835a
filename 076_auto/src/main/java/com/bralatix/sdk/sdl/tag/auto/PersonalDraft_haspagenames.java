/*
 * Yields hasPageNames of the PersonalDraft stored in the scope as "current.PersonalDraft", turning
 * any runtime failure into a logged warning and false.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_haspagenames extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            com.bralatix.sdk.edit.PersonalDraft obj = (com.bralatix.sdk.edit.PersonalDraft) scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class);
            return obj.hasPageNames();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Reached only after a caught exception, so a failure and a real false look alike to the
        // template.
        return false;
    }

}
