/*
 * Writes the DOM id of the original of the current personal draft's goal, passed to
 * write_if_not_null as returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;

public final class PersonalDraft_Goal_Original_DomId extends com.bralatix.sdk.sdl.Tag {
    public PersonalDraft_Goal_Original_DomId() {}

    public final void eval (com.bralatix.sdk.sdl.Scope p_scope, java.io.PrintWriter p_writer) throws IOException {
        try {
            write_if_not_null(p_writer, ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getOriginal().getDomId());
        } catch (NullPointerException p_ex) {
            // A null draft, goal or original reaches this catch and is logged as a missing object.
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
    }
}
