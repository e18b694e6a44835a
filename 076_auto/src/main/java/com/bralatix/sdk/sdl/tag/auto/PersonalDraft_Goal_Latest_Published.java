/*
 * Tests whether the latest version of the current personal draft's goal is published, checked with
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Latest_Published extends com.bralatix.sdk.sdl.BooleanTag {
    public PersonalDraft_Goal_Latest_Published() {}

    public final boolean isTrue (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).isPublished(p_scope.getContext());
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        // To the caller, a failed lookup looks the same as "not published": both give false, and
        // the failure is reported only through the warning methods.
        return false;
    }
}
