/*
 * Writes the name of the latest version, which is resolved in the scope's context from the current
 * entry's previous version id, through write_if_not_null. Nulls and other runtime failures in the
 * chain are logged instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_PreviousVersionId_Latest_Name extends Tag {
    public Entry_PreviousVersionId_Latest_Name(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The name is passed as returned, with no String.valueOf, so a null name reaches
            // write_if_not_null as null and does not become the text "null".
            write_if_not_null(out, scope.getCurrentEntry().getPreviousVersionId().getLatest(scope
                    .getContext()).getName());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }

}
