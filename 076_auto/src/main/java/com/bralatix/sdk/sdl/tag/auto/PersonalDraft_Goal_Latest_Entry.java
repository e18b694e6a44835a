/*
 * Writes the entry of the goal's latest version, as text, for the personal draft bound to
 * current.PersonalDraft in the scope.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;

public final class PersonalDraft_Goal_Latest_Entry extends com.bralatix.sdk.sdl.Tag {
    public PersonalDraft_Goal_Latest_Entry() {}

    public final void eval (com.bralatix.sdk.sdl.Scope p_scope, java.io.PrintWriter p_writer) throws IOException {
        try {
            // String.valueOf turns the entry, whatever its type, into text before it reaches
            // write_if_not_null.
            write_if_not_null(p_writer, java.lang.String.valueOf(((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).getEntry()));
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
    }
}
