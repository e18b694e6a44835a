/*
 * Yields useFormFactory of the scope's "current.PersonalDraft" object as a boolean tag value,
 * logging and falling back to false on any runtime error.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_useFormFactory extends BooleanTag
{
    public final boolean isTrue(Scope scope) {
        try {
            com.bralatix.sdk.edit.PersonalDraft obj = (com.bralatix.sdk.edit.PersonalDraft) scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class);
            return obj.useFormFactory();
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            // A failed cast of the looked-up variable would throw ClassCastException, which
            // arrives here.
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        return false;
    }

}
