/*
 * Tests whether the latest version of the current personal draft's goal is historic, using the
 * scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Latest_Historic extends com.bralatix.sdk.sdl.BooleanTag {
    public PersonalDraft_Goal_Latest_Historic() {}

    public final boolean isTrue (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            // The cast is to the same class handed to getVariable; a value of another type would
            // raise ClassCastException, which the RuntimeException catch logs.
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).isHistoric(p_scope.getContext());
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        return false;
    }
}
