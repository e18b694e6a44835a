/*
 * Reports whether the entry of the original of the current personal draft's goal is locked, with
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Original_EntryLocked extends com.bralatix.sdk.sdl.BooleanTag {
    public PersonalDraft_Goal_Original_EntryLocked() {}

    public final boolean isTrue (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getOriginal().isEntryLocked(p_scope.getContext());
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        // Reached after either catch, so a failed lookup reads as not locked.
        return false;
    }
}
