/*
 * Writes the URL of the current attachment's image, built with the scope's current URL generator,
 * to the template output.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/** The URL of this Image */
public final class Attachment_Image_ImageURL extends Tag {
    public Attachment_Image_ImageURL() {
        super();
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            // The image is looked up per journal request and its URL is built by the URL
            // generator, and a missing attachment or image skips the output.
            write_if_not_null(out, scope.getCurrentAttachment().getImage(scope.getCurrentJournalRequest())
                    .getImageURL(scope.getCurrentUrlGenerator()));
        } catch (NullPointerException t) {
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
