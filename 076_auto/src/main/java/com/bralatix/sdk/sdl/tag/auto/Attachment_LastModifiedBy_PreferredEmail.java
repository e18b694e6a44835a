/*
 * Writes the preferred email of the user who last modified the current attachment, resolved with
 * the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The preferred contact email. */
public final class Attachment_LastModifiedBy_PreferredEmail extends Tag {
    public Attachment_LastModifiedBy_PreferredEmail() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // This is the one user field here that takes an argument, and the same scope supplies
            // both its context and the attachment.
            write_if_not_null(out,
                    scope.getCurrentAttachment().getLastModifiedBy().getPreferredEmail(scope.getContext()));
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
