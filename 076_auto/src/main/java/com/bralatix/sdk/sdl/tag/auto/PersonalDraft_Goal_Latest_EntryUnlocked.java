/*
 * Reports whether the entry of the latest goal version of the current personal draft is unlocked,
 * calling isEntryUnlocked rather than negating the locked check.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Latest_EntryUnlocked extends com.bralatix.sdk.sdl.BooleanTag {
    public PersonalDraft_Goal_Latest_EntryUnlocked() {}

    public final boolean isTrue (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).isEntryUnlocked(p_scope.getContext());
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        // Falls through here after either logged failure, giving false.
        return false;
    }
}
