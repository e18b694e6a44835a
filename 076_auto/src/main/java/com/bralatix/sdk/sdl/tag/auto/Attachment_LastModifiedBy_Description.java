/*
 * Writes the description of the account that last modified the current attachment to the template
 * output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Description of the account */
public final class Attachment_LastModifiedBy_Description extends Tag {
    public Attachment_LastModifiedBy_Description() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // Two links can be null here, the attachment and its last modifier, and either one
            // throws NullPointerException before the write.
            write_if_not_null(out, scope.getCurrentAttachment().getLastModifiedBy().getDescription());
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
