/*
 * Writes the URL of the project of the current journal request user's profile entry, built from
 * the scope's current URL generator, the same input the permalink tag uses.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Project_Url extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getProject().getUrl(scope.getCurrentUrlGenerator()));
        } catch(NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            // Other runtime failures are logged and not rethrown.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
