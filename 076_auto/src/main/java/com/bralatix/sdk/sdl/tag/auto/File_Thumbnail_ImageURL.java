/*
 * Writes the image URL of the current file's thumbnail; the thumbnail is obtained with the current
 * journal request and the URL with the current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Thumbnail_ImageURL extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getThumbnail (s.getCurrentJournalRequest()).getImageURL (s.getCurrentUrlGenerator()));
        }
        catch (NullPointerException e) {
            // A null file or thumbnail is logged here.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
