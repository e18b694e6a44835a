/*
 * Writes the section id of the latest version of the current personal draft's goal to the writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import java.io.IOException;

public final class PersonalDraft_Goal_Latest_SectionId extends com.bralatix.sdk.sdl.Tag {
    public PersonalDraft_Goal_Latest_SectionId() {}

    public final void eval (com.bralatix.sdk.sdl.Scope p_scope, java.io.PrintWriter p_writer) throws IOException {
        try {
            // The section id is handed over as returned, with no text conversion; the draft comes
            // from the scope variable current.PersonalDraft.
            write_if_not_null(p_writer, ((com.bralatix.sdk.edit.PersonalDraft) p_scope.getVariable("current.PersonalDraft", com.bralatix.sdk.edit.PersonalDraft.class)).getGoal().getLatest(p_scope.getContext()).getSectionId());
        } catch (NullPointerException p_ex) {
            logMissingObjectWarning(p_scope, p_ex);
        } catch (RuntimeException p_ex) {
            logWarning(p_scope, p_ex, "Unexpected SDL tag evaluation error");
        }
    }
}
