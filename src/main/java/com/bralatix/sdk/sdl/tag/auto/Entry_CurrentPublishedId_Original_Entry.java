/*
 * Writes the entry of the original version, reached through the current entry's published id, as
 * text into the page output. Unlike the Latest tags, no scope context is passed to get the
 * original.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Original_Entry extends Tag {
    public Entry_CurrentPublishedId_Original_Entry(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // String.valueOf means a null object entry prints as the text "null" rather than being
            // skipped by write_if_not_null.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getEntry()));
        }
        catch (NullPointerException ne) {

            // A null current entry, published id or original ends up here, so the failure is
            // logged as a missing object warning.
            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
