/*
 * Writes the data URL of the current file's thumbnail, obtained with the current journal request.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Thumbnail_DataUrl extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getThumbnail (s.getCurrentJournalRequest()).getDataUrl());
        }
        catch (NullPointerException e) {
            // Covers a null current file and a null thumbnail alike; both are logged as missing
            // objects.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
