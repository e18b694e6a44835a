/*
 * Supplies the current attachment's last-modified date to the DateTag base class through getDate.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.DateTag;
import com.bralatix.sdk.sdl.Scope;

import java.util.Date;

/** When the content was last modified. */
public final class Attachment_LastModified extends DateTag {
    public Attachment_LastModified() {
        super();
    }

    protected final Date getDate(Scope scope) {
        try {
            return scope.getCurrentAttachment().getLastModified();
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
        // Both failure paths end here, so a missing attachment yields null, the same as an
        // attachment with no date.
        return null;
    }
}
