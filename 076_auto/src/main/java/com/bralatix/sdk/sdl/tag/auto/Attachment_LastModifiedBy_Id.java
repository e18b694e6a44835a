/*
 * Writes the account ID of the user who last modified the current attachment, converted to text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** Account ID */
public final class Attachment_LastModifiedBy_Id extends Tag {
    public Attachment_LastModifiedBy_Id() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // String.valueOf converts the ID before writing, so an ID of 42 is emitted as "42".
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment().getLastModifiedBy().getId()));
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
