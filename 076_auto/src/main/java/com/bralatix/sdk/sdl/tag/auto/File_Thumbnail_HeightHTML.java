/*
 * Writes the thumbnail's HTML height value for the current file, obtained with the current journal
 * request, through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Thumbnail_HeightHTML extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getThumbnail (s.getCurrentJournalRequest()).getHeightHTML());
        }
        catch (NullPointerException e) {
            // A null file or thumbnail is logged here and nothing is written.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
