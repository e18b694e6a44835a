/*
 * Yields hasPostProject of the scope's "current.PersonalDraft" object, or false after logging if
 * the lookup or call throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_haspostproject extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            com.bralatix.sdk.edit.PersonalDraft obj = (com.bralatix.sdk.edit.PersonalDraft) scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class);
            return obj.hasPostProject();
        } catch (NullPointerException e) {
            // Must come before the RuntimeException handler, since that is its superclass; placed
            // after it, this catch would be unreachable and not compile.
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
