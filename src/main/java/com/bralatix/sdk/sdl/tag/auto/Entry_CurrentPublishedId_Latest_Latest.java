/*
 * Writes the result of calling getLatest twice: once on the current entry's current published id
 * and again on the item that call returns, both with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Latest_Latest extends Tag {
    public Entry_CurrentPublishedId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // If the first getLatest returns null, the second call throws NullPointerException
            // before write_if_not_null runs, leaving only a missing-object warning.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getCurrentPublishedId().getLatest(scope.getContext()).getLatest(scope.getContext())));
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
