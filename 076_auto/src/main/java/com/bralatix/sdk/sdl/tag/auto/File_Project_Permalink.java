/*
 * Writes the permalink of the current file's project, built with the scope's current URL
 * generator, to the output through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class File_Project_Permalink extends Tag {
    public final void eval (Scope s, PrintWriter out) throws IOException {
        try {
            write_if_not_null (out, s.getCurrentFile().getProject().getPermalink (s.getCurrentUrlGenerator()));
        }
        catch (NullPointerException e) {
            // A null file or project in the chain is logged here; nothing is written.
            logMissingObjectWarning (s, e);
        }
        catch (RuntimeException e) {
            logWarning (s, e, "Unexpected SDL tag evaluation error");
        }
    }
}
