package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the original version of the original version of the milestone of the current personal draft
 * as a string.
 */
public final class PersonalDraft_Milestone_Original_Original extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // Two original lookups are chained; a null final value is written as "null", while a
            // null first original is caught below.
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().getOriginal()));
        } catch (NullPointerException npe) {
            // A missing draft, milestone or first original is logged as a missing object.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
