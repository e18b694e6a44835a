/*
 * Supplies the ProjectTag base, through getProject, with the project of the latest version of the
 * current personal draft's goal.
 */
package com.bralatix.sdk.sdl.tag.auto;

public final class PersonalDraft_Goal_Latest_Project extends com.bralatix.sdk.sdl.tag.ProjectTag {
    public PersonalDraft_Goal_Latest_Project() {}

    protected final com.bralatix.sdk.Project getProject (com.bralatix.sdk.sdl.Scope p_scope) {
        try {
            return ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).getProject();
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
        // After a logged failure the tag returns null as its project, so the base class receives
        // null.
        return null;
    }
}
