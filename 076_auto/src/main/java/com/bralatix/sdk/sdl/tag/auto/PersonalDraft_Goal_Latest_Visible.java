/*
 * Tests whether the latest version of the current personal draft's goal is visible, using the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Latest_Visible extends com.bralatix.sdk.sdl.BooleanTag {
    public PersonalDraft_Goal_Latest_Visible() {}

    public final boolean isTrue (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            // A true result comes only from isVisible itself; every caught failure ends in false
            // below.
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).isVisible(p_scope.getContext());
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
