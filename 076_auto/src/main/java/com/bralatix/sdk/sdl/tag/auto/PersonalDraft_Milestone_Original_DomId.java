package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the DOM identifier of the original version of the milestone of the current personal draft.
 */
public final class PersonalDraft_Milestone_Original_DomId extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // A null DOM identifier writes nothing; a missing draft, milestone or original is
            // caught below.
            write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getOriginal().getDomId());
        } catch (NullPointerException npe) {
            // A missing link in the chain is logged and output stays empty.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
