/*
 * Condition tag that is true when the current personal draft's edit target reports its entry
 * unlocked in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_EntryUnlocked extends BooleanTag {
    
    public final boolean isTrue(Scope scope) {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft",
                    PersonalDraft.class);
            // The context is taken from the scope on each call, so the answer reflects the context
            // current during evaluation.
            boolean value = in.getEditTarget().isEntryUnlocked(scope.getContext());
            return value;
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch ( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
        return false;
    }
    
}
