package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the latest revision of the original version of the milestone of the current personal draft
 * as a string.
 */
public final class PersonalDraft_Milestone_Original_Latest extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The latest revision is looked up with the scope context; a null result is written as
            // "null" by String.valueOf.
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().getLatest(scope.getContext())));
        } catch (NullPointerException npe) {
            // Only a null draft, milestone or original reaches here; a null latest revision is
            // written as text instead.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
