/*
 * Writes the DomId of the original profile entry of the current journal request's user, passed to
 * write_if_not_null as returned, without conversion to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Original_DomId extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().getDomId());
        } catch(NullPointerException npe) {
            // Kept before the broader RuntimeException catch, since Java rejects a subclass catch
            // placed after its superclass.
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
