/*
 * Writes the content ID of the current attachment's image, looked up for the current journal
 * request, to the output. Runtime failures during the lookup are logged as warnings instead of
 * being thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The ID that can be used to reference this content from HTML (ex. an HREF attribute).
 */
public final class Attachment_Image_ContentId extends Tag {
    public Attachment_Image_ContentId(Configuration configuration) {
        super(configuration);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException {
        try {
            write_if_not_null(out, scope.getCurrentAttachment().getImage(scope.getCurrentJournalRequest()).getContentId());
        } catch (NullPointerException t) {
            // NullPointerException is a RuntimeException, so its clause must come before the
            // general one; a null anywhere in the lookup chain then gets the missing-object
            // warning.
            logMissingObjectWarning(scope, t);
        } catch (RuntimeException t) {
            logWarning(scope, t, "Unexpected SDL tag evaluation error");
        }
    }
}
