/*
 * Writes the URL of the latest version of the current personal draft's goal, built with the
 * scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;

public final class PersonalDraft_Goal_Latest_URL extends com.bralatix.sdk.sdl.Tag {
    public PersonalDraft_Goal_Latest_URL() {}

    public final void eval (com.bralatix.sdk.sdl.Scope p_scope, java.io.PrintWriter p_writer) throws IOException {
        try {
            // Unlike the other calls in the chain, getURL receives the scope's URL generator
            // rather than its context.
            write_if_not_null(p_writer, ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).getURL(p_scope.getCurrentUrlGenerator()));
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
    }
}
