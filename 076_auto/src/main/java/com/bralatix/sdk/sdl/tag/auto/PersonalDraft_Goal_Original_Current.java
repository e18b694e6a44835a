/*
 * Tests whether the original of the current personal draft's goal is current, passing the scope's
 * context to isCurrent.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Original_Current extends com.bralatix.sdk.sdl.BooleanTag {
    public PersonalDraft_Goal_Original_Current() {}

    public final boolean isTrue (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getOriginal().isCurrent(p_scope.getContext());
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        // Any caught failure, whether a null link or another runtime error, makes the answer
        // false.
        return false;
    }
}
