/*
 * Writes the current file's version to the output as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Version extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            // String.valueOf converts the version first, so a numeric version of 2 is written as
            // "2".
            write_if_not_null (out, String.valueOf (s.getCurrentFile().getVersion()));
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
