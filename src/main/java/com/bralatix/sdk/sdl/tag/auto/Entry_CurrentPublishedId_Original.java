/*
 * Writes the original of the scope's current entry's current published id, converted with
 * String.valueOf; none of the getters in the chain takes the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Original extends Tag {
    public Entry_CurrentPublishedId_Original(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // A null current entry or current published id throws NullPointerException here and is
            // logged as a missing object.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getCurrentPublishedId().getOriginal()));
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
