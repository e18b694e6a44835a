/*
 * Writes the current file's style name to the output through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_StyleName extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getStyleName());
        }
        catch (NullPointerException e) {
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            // Any other runtime failure is logged as an unexpected evaluation error and not
            // rethrown.
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
