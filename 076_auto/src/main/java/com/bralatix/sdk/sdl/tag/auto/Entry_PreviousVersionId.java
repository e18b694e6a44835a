/*
 * Writes the current entry's previous version id as text to the output. A null entry or other
 * runtime failure is logged instead of escaping eval.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_PreviousVersionId extends Tag {

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // String.valueOf turns a null id into the text "null", so write_if_not_null receives a
            // non-null string in that case.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId()));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }

}
