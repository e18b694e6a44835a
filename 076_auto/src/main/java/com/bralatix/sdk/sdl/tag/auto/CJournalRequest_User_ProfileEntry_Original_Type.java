/*
 * Writes the type of the original of the current journal request user's profile entry as text via
 * String.valueOf, which never returns null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Original_Type extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf( scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().getType() ));
        } catch(NullPointerException npe) {
            // A missing request, user, profile entry or original is logged here instead of
            // breaking the page.
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
