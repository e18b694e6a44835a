/*
 * Writes the type of the original version of the current personal draft's milestone as text;
 * evaluation errors are logged and produce no output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the type of the original version of the milestone of the current personal draft.
 */
public final class PersonalDraft_Milestone_Original_Type extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf(((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().getType()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            // Any other runtime exception from the lookup chain is logged with a generic message
            // and does not propagate out of eval.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
