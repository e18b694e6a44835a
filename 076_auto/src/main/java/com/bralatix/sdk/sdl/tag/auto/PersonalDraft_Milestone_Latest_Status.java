/*
 * Writes the status of the latest revision of the current personal draft's milestone as text, or
 * logs a warning and writes nothing when the lookup fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the status of the most recent revision of the milestone of the current personal draft.
 */
public final class PersonalDraft_Milestone_Latest_Status extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // For a null object status, String.valueOf produces the text "null", which is then
            // written.
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getLatest(scope.getContext()).getStatus(scope.getContext())));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
