/*
 * Writes the type of the latest item reached from the scope's current entry through its current
 * published id, as text from String.valueOf.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_Type extends Tag {
    public Entry_CurrentPublishedId_Latest_Type(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getType()));
        }
        catch (NullPointerException ne) {

            // Missing links in the chain surface as NullPointerException and are logged as missing
            // objects; other runtime failures fall to the generic warning below.
            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
