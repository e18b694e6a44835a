/*
 * Writes the DOM id of the latest item reached from the scope's current entry through its current
 * published id, handing it to write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_DomId extends Tag {
    public Entry_CurrentPublishedId_Latest_DomId(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            write_if_not_null(out, scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getDomId());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
