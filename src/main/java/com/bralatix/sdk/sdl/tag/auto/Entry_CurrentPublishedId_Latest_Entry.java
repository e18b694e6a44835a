/*
 * Writes the entry value of the latest item reached from the scope's current entry and its current
 * published id, converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_Entry extends Tag {
    public Entry_CurrentPublishedId_Latest_Entry(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // String.valueOf turns whatever getEntry returns into text before it reaches
            // write_if_not_null.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getEntry()));
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
