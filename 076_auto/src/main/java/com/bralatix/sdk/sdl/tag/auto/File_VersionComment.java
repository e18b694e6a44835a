/*
 * Writes the current file's version comment to the output through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_VersionComment extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getVersionComment());
        }
        catch (NullPointerException e) {
            // A null current file is logged as a missing object, and nothing is written.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
