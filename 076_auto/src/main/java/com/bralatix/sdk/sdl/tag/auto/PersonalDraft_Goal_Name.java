/*
 * Writes the name of the current personal draft's goal itself, with no version lookup and so no
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;

public final class PersonalDraft_Goal_Name extends com.bralatix.sdk.sdl.Tag {
    public PersonalDraft_Goal_Name() {}

    public final void eval (com.bralatix.sdk.sdl.Scope p_scope, java.io.PrintWriter p_writer) throws IOException {
        try {
            write_if_not_null(p_writer, ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getName());
        } catch (NullPointerException p_ex) {
            // A missing draft or goal is logged as a missing object, and the tag writes nothing.
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
    }
}
