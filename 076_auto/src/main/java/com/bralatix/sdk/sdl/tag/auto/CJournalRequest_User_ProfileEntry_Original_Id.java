/*
 * Writes the id of the original of the current journal request user's profile entry, converted to
 * text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Original_Id extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf( scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().getId() ));
        } catch(NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            // Other unchecked failures are logged under a fixed message rather than rethrown.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
