/*
 * Writes the URL of the latest item reached via the current entry's current published id, built
 * with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_URL extends Tag {
    public Entry_CurrentPublishedId_Latest_URL(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // The generator comes from scope.getCurrentUrlGenerator() rather than the context, so
            // the written URL depends on which generator the scope holds when the tag is
            // evaluated.
            write_if_not_null(out, scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getURL(scope.getCurrentUrlGenerator()));
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
