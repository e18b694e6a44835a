/*
 * Writes the name of the original profile entry of the current journal request's user, handed to
 * write_if_not_null as returned, with no text conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Original_Name extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().getName());
        } catch(NullPointerException npe) {
            // Logs the failed lookup as a missing object and lets template evaluation go on.
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
