/*
 * Writes the DOM id of the original reached from the scope's current entry through its current
 * published id, passed to write_if_not_null unconverted.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Original_DomId extends Tag {
    public Entry_CurrentPublishedId_Original_DomId(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // No call in this chain takes the scope's context; only the current entry is read from
            // the scope.
            write_if_not_null(out, scope.getCurrentEntry().getCurrentPublishedId().getOriginal().getDomId());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
