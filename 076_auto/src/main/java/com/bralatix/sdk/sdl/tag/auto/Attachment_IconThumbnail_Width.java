/*
 * Writes the pixel width of the current attachment's icon thumbnail, for the current journal
 * request, as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The width of an image in pixels. */
public final class Attachment_IconThumbnail_Width extends Tag {
    public Attachment_IconThumbnail_Width() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // String.valueOf turns the width into text first, so a width of 120 is written as
            // "120".
            write_if_not_null(out, String.valueOf(scope.getCurrentAttachment()
                    .getIconThumbnail(scope.getCurrentJournalRequest()).getWidth()));
        } catch (NullPointerException t) {
            // Reached when the attachment or thumbnail is missing, in which case nothing is
            // written.
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
