/*
 * Writes the id of the latest version of the current personal draft's goal, turned into text with
 * String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;

public final class PersonalDraft_Goal_Latest_Id extends com.bralatix.sdk.sdl.Tag {
    public PersonalDraft_Goal_Latest_Id() {}

    /**
     * An IOException from write_if_not_null is not caught here and passes to the caller; only
     * runtime exceptions are logged.
     */
    public final void eval (com.bralatix.sdk.sdl.Scope p_scope, java.io.PrintWriter p_writer) throws IOException {
        try {
            write_if_not_null(p_writer, java.lang.String.valueOf(((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).getId()));
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
    }
}
