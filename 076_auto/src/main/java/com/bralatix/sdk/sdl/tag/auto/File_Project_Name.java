/*
 * Writes the name of the current file's project to the output, handing the value to
 * write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Project_Name extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getProject().getName());
        }
        catch (NullPointerException e) {
            // A null current file or project lands here; it is logged and nothing is written.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
