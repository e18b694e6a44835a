/*
 * Writes the permalink of the project of the current journal request user's profile entry, built
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Project_Permalink extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getProject().getPermalink(scope.getCurrentUrlGenerator()));
        } catch(NullPointerException npe) {
            // Any null link before getPermalink, such as an entry with no project, is caught and
            // logged here.
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
