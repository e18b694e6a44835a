/*
 * Writes the pixel width of the current attachment's image, for the current journal request, as
 * text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The width of an image in pixels. */
public final class Attachment_Image_Width extends Tag {
    public Attachment_Image_Width() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // String.valueOf turns the width into text first, so a width of 800 is written as
            // "800".
            write_if_not_null(out,
                    String.valueOf(scope.getCurrentAttachment().getImage(scope.getCurrentJournalRequest()).getWidth()));
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
