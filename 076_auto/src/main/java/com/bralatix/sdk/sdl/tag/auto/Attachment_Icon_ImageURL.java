/*
 * Writes the URL of the current attachment's icon, built by the scope's current URL generator, to
 * the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The URL of this Icon */
public final class Attachment_Icon_ImageURL extends Tag {
    public Attachment_Icon_ImageURL() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The journal request picks the icon and the URL generator builds its link, and both
            // are read from the same scope.
            write_if_not_null(out, scope.getCurrentAttachment().getIcon(scope.getCurrentJournalRequest())
                    .getImageURL(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
