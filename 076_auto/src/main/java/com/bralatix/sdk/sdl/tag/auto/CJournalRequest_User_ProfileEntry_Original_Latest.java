/*
 * Writes the result of getLatest, called with the scope's context, on the original of the current
 * journal request user's profile entry, converted with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Original_Latest extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf( scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().getLatest(scope.getContext()) ));
        } catch(NullPointerException npe) {
            // Also catches a NullPointerException raised inside getLatest itself, not only one
            // from a null link in the chain.
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
