package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the entry the original version of the milestone of the current personal draft is associated with.
 */
public final class PersonalDraft_Milestone_Original_Entry extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // String.valueOf writes "null" for a missing entry; only a null draft, milestone or
            // original skips output.
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().getEntry()));
        } catch (NullPointerException npe) {
            // A missing link in the chain is logged and nothing is written.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
