/*
 * Writes the display name of the user who last modified the current attachment to the template
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Display name */
public final class Attachment_LastModifiedBy_DisplayName extends Tag {
    public Attachment_LastModifiedBy_DisplayName() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentAttachment().getLastModifiedBy().getDisplayName());
        } catch (NullPointerException t) {
            // Reached when there is no current attachment or no last modifier, so nothing is
            // written and eval returns normally.
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
