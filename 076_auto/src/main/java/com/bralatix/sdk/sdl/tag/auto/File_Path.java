/*
 * Writes the current file's path through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_Path extends Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            write_if_not_null(
                    prnwriter,
                    scope.getCurrentFile().getPath());
        }
        catch (NullPointerException npe) {
            // Reached when the scope has no current file. The warning is logged and the path is
            // not written.
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
