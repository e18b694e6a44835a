/*
 * Writes the latest version reached from the current entry's previous version id, resolved under
 * the scope's context, to the output; a broken chain is logged and writes nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_PreviousVersionId_Latest extends Tag {
    public Entry_PreviousVersionId_Latest(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // getLatest resolves against the scope's context. String.valueOf turns a null result
            // into the text "null" rather than throwing.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId()
                    .getLatest(scope.getContext())));
        } catch (NullPointerException npe) {
            // A null current entry or previous version id lands here, and eval returns without
            // writing or rethrowing.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            // Other runtime failures are logged generically instead of propagating.
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }

}
