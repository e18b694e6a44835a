/*
 * Writes the name of the latest item reached from the scope's current entry and its current
 * published id, passed to write_if_not_null without conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_Name extends Tag {
    public Entry_CurrentPublishedId_Latest_Name(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            write_if_not_null(out, scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getName());
        }
        catch (NullPointerException ne) {

            // Reached when any link in the chain is null; the scope and exception go to
            // logMissingObjectWarning and eval then returns normally.
            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
