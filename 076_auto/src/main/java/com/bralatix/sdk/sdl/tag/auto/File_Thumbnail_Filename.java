/*
 * Writes the filename of the current file's thumbnail, obtained with the scope's current journal
 * request, through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Thumbnail_Filename extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getThumbnail (s.getCurrentJournalRequest()).getFilename());
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            // Any other runtime error from the lookup chain is logged and swallowed, so eval
            // returns normally.
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
