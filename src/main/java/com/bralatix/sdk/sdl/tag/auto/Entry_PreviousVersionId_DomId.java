/*
 * Writes the DOM id of the current entry's previous version id through write_if_not_null. Failures
 * in the chain are logged rather than thrown, so the only exception eval lets out is the declared
 * IOException.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class Entry_PreviousVersionId_DomId extends Tag {
    public Entry_PreviousVersionId_DomId(Configuration configuration) {
        super(configuration);
    }


    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentEntry().getPreviousVersionId().getDomId());
        } catch (NullPointerException npe) {
            // This NullPointerException catch must come before the RuntimeException one, because
            // Java rejects a subclass catch placed after its superclass.
            logMissingObjectWarning(scope, npe);
        } catch (RuntimeException rte) {
            logWarning(scope, rte, "Unexpected SDL tag evaluation error");
        }
    }

}
