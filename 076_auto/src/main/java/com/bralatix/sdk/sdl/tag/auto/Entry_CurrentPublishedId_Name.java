/*
 * Writes the name of the current entry's current published id itself, without taking its latest
 * form.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_CurrentPublishedId_Name extends Tag {

    public final void eval(Scope scope, PrintWriter out) throws java.io.IOException {

        try {

            // The chain has two steps: a null current entry or a null published id is caught below
            // and logged, and nothing is written.
            write_if_not_null(out, scope.getCurrentEntry().getCurrentPublishedId().getName());
        }
        catch (NullPointerException ne) {

            logMissingObjectWarning(scope, ne);
        }
        catch (RuntimeException re) {

            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
