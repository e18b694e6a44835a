/*
 * Writes the HTML-unit width of the current attachment's image, fetched for the current journal
 * request, to the output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The width of an image in HTML units.
 */
public final class Attachment_Image_WidthHTML extends Tag {
    public Attachment_Image_WidthHTML() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentAttachment().getImage(scope.getCurrentJournalRequest()).getWidthHTML());
        } catch (NullPointerException t) {
            // A missing attachment or image lands here before any write, so this tag produces no
            // text.
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
