/*
 * Writes the text form of the latest version found by calling getLatest twice, starting from the
 * current entry's previous version id, with the scope's context each time. Runtime failures in the
 * chain are logged.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_PreviousVersionId_Latest_Latest extends Tag {
    public Entry_PreviousVersionId_Latest_Latest(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The second getLatest runs on the already resolved latest version. Its result goes
            // through String.valueOf, so the object's toString form is written, or "null" if the
            // result is a null reference.
            write_if_not_null(out, String.valueOf(scope.getCurrentEntry().getPreviousVersionId()
                    .getLatest(scope.getContext()).getLatest(scope.getContext())));
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }

}
