package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the identifier of the section that the most recent revision of the milestone of the current
 * personal draft is associated with.
 */
public final class PersonalDraft_Milestone_Latest_SectionId extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // write_if_not_null writes nothing for a null section id, and a null link earlier in
            // the chain is caught below, so either way the template output is left empty.
            write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getLatest(scope.getContext()).getSectionId());
        } catch (NullPointerException npe) {
            // A null link is logged as a missing object, not as an unexpected error.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
