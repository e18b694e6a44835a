/*
 * Writes, as text, what the latest version of the current personal draft's goal returns from its
 * own getLatest call.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;

public final class PersonalDraft_Goal_Latest_Latest extends com.bralatix.sdk.sdl.Tag {
    public PersonalDraft_Goal_Latest_Latest() {}

    public final void eval (com.bralatix.sdk.sdl.Scope p_scope, java.io.PrintWriter p_writer) throws IOException {
        try {
            // getLatest runs twice with the same context, once on the goal and again on the
            // version it returned, and the second result is written.
            write_if_not_null(p_writer, java.lang.String.valueOf(((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).getLatest(p_scope.getContext())));
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
    }
}
