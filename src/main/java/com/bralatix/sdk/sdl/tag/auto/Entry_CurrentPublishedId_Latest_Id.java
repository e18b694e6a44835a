/*
 * Writes the id of the latest item reached from the scope's current entry through its current
 * published id, as text produced by String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_Id extends Tag {
    public Entry_CurrentPublishedId_Latest_Id(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getId()));
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            // An IOException from the write is not a RuntimeException, so it passes both catches
            // and reaches the caller of eval.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
