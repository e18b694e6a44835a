/*
 * Writes the DOM id of the latest version, which is resolved in the scope's context from the
 * current entry's previous version id, through write_if_not_null. Chain failures are logged
 * instead of thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_PreviousVersionId_Latest_DomId extends Tag {
    public Entry_PreviousVersionId_Latest_DomId(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // Unlike the Id and Entry tags, the DOM id is passed on without String.valueOf, so a
            // null value reaches write_if_not_null unchanged.
            write_if_not_null(out, scope.getCurrentEntry().getPreviousVersionId().getLatest(scope
                    .getContext()).getDomId());
        } catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }

}
