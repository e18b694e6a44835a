/*
 * Writes the status of the latest item reached via the current entry's current published id,
 * computed with the scope's context and converted with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_Status extends Tag {
    public Entry_CurrentPublishedId_Latest_Status(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // scope.getContext() is called separately for getLatest and for getStatus, so both
            // lookups use the context as the scope returns it at each call.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getStatus(scope.getContext())));
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
