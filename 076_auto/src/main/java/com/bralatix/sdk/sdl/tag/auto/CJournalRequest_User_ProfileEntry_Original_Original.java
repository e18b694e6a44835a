/*
 * Calls getOriginal twice in a row, first on the user's profile entry and then on that original,
 * and writes the second result as text via String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Original_Original extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, String.valueOf( scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().getOriginal() ));
        } catch(NullPointerException npe) {
            // A null from the first getOriginal call makes the second call throw, which is caught
            // here.
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
