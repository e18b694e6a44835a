/*
 * Writes the status of the original profile entry of the current journal request's user, obtained
 * with the scope's context and converted by String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Original_Status extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf( scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().getStatus(scope.getContext()) ));
        } catch(NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            // Other runtime failures, for example from getStatus working with the context, are
            // logged with a generic message.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
