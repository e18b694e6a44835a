/*
 * Writes, as text, the entry of the original of the current personal draft's goal, resolving the
 * draft from current.PersonalDraft.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;

public final class PersonalDraft_Goal_Original_Entry extends com.bralatix.sdk.sdl.Tag {
    public PersonalDraft_Goal_Original_Entry() {}

    public final void eval (com.bralatix.sdk.sdl.Scope p_scope, java.io.PrintWriter p_writer) throws IOException {
        try {
            // String.valueOf converts the entry whatever its type, as the latest-version Entry tag
            // also does.
            write_if_not_null(p_writer, java.lang.String.valueOf(((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getOriginal().getEntry()));
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
    }
}
