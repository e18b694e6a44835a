/*
 * Condition tag that is true when the current personal draft's edit target reports its entry
 * locked for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

public final class PersonalDraft_EditTarget_EntryLocked extends BooleanTag {
    
    public final boolean isTrue(Scope scope) {
        try {
            PersonalDraft in = (PersonalDraft) scope.getVariable("current.PersonalDraft",
                    PersonalDraft.class);
            // The EntryUnlocked tag calls isEntryUnlocked separately, and both tags return false
            // on error, so both can be false for the same draft.
            boolean value = in.getEditTarget().isEntryLocked(scope.getContext());
            return value;
        } catch ( NullPointerException e ) {
            logMissingObjectWarning( scope, e );
        } catch ( RuntimeException e ) {
            logWarning( scope, e, "Unexpected SDL tag evaluation error" );
        }
        return false;
    }
    
}
