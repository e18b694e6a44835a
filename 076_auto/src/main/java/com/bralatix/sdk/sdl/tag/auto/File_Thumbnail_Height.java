/*
 * Writes the height of the current file's thumbnail, obtained with the current journal request, to
 * the output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Thumbnail_Height extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            // String.valueOf converts the height before writing, so a numeric height of 120 is
            // written as "120".
            write_if_not_null (out, String.valueOf (s.getCurrentFile().getThumbnail (s.getCurrentJournalRequest())
                                                                      .getHeight()));
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
