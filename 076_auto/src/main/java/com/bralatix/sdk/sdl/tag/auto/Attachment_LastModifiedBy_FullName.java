/*
 * Writes the full name of the user who last modified the current attachment to the template
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Full name */
public final class Attachment_LastModifiedBy_FullName extends Tag {
    public Attachment_LastModifiedBy_FullName() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentAttachment().getLastModifiedBy().getFullName());
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            // Other runtime errors are caught too, so a failing lookup does not propagate out of
            // eval.
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
