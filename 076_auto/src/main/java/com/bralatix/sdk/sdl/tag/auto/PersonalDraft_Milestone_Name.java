/*
 * Writes the name of the current personal draft's milestone and writes nothing when evaluation
 * fails.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the name of the milestone of the current personal draft.
 */
public final class PersonalDraft_Milestone_Name extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // Unlike the tags that wrap their value in String.valueOf, this one hands the name to
            // write_if_not_null directly, so a null name reaches it as null.
            write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getName());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
