/*
 * Writes the fqid of the original reached from the scope's current entry through its current
 * published id, converted to text with String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Original_Fqid extends Tag {
    public Entry_CurrentPublishedId_Original_Fqid(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // String.valueOf converts whatever getFqid returns, so write_if_not_null is handed a
            // String in every case that gets this far.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getFqid()));
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
