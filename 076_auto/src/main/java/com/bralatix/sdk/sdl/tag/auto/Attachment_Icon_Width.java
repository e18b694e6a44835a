/*
 * Writes the pixel width of the current attachment's icon, for the current journal request, as
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The width of an image in pixels. */
public final class Attachment_Icon_Width extends Tag {
    public Attachment_Icon_Width() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The width is converted with String.valueOf before writing, so a width of 32 is
            // emitted as "32".
            write_if_not_null(out,
                    String.valueOf(scope.getCurrentAttachment().getIcon(scope.getCurrentJournalRequest()).getWidth()));
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
