/*
 * Tests whether the latest goal version of the current personal draft is hidden, with the scope's
 * context passed to the check.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Latest_Hidden extends com.bralatix.sdk.sdl.BooleanTag {
    public PersonalDraft_Goal_Latest_Hidden() {}

    public final boolean isTrue (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).isHidden(p_scope.getContext());
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            // Other runtime failures are logged with a fixed message, and the tag answers false
            // instead of propagating them.
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
