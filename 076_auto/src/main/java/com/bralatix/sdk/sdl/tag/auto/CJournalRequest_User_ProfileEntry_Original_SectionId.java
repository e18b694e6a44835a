/*
 * Writes the section id of the original profile entry of the current journal request's user,
 * passing the getter's value to write_if_not_null unconverted.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class CJournalRequest_User_ProfileEntry_Original_SectionId extends Tag {
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentJournalRequest().getUser().getProfileEntry(scope.getContext()).getOriginal().getSectionId());
        } catch(NullPointerException npe) {
            // Must precede the RuntimeException catch, as a superclass catch placed first would
            // make this one unreachable and fail to compile.
            logMissingObjectWarning(scope, npe);
        } catch(RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
