/*
 * Writes the URL of the latest revision of the current personal draft's milestone, built with the
 * scope's current URL generator; errors are logged instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the URL for the most recent revision of the milestone of the current personal draft.
 */
public final class PersonalDraft_Milestone_Latest_URL extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, ((PersonalDraft) scope.getVariable("current.PersonalDraft", PersonalDraft.class)).getMilestone().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException re) {
            // This catch must come after the NullPointerException one, or that narrower catch
            // would be unreachable and fail to compile.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
