/*
 * Condition tag reporting the current personal draft's isEdit flag, returning false whenever the
 * lookup throws.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_Edit extends BooleanTag {
    
    public final boolean isTrue(Scope scope) {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft",
                    PersonalDraft.class);
            // isEdit takes no context, unlike the edit target checks such as isDraft and isHidden,
            // which receive scope.getContext().
            boolean value = in.isEdit();
            return value;
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch ( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
        return false;
    }
    
}
