/*
 * Reports whether the entry of the current personal draft's latest goal version is locked, passing
 * the scope's context to the check.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Latest_EntryLocked extends com.bralatix.sdk.sdl.BooleanTag {
    public PersonalDraft_Goal_Latest_EntryLocked() {}

    public final boolean isTrue (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).isEntryLocked(p_scope.getContext());
        } catch (NullPointerException p_ex) {
            // This catch must stay ahead of the RuntimeException one, because Java rejects a
            // subclass catch that follows its superclass.
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
