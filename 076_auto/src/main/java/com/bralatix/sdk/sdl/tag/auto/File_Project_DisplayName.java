/*
 * Writes the display name of the current file's project through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_Project_DisplayName extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            write_if_not_null(
                    prnwriter, scope.getCurrentFile()
                            .getProject().getDisplayName());
        }
        catch (NullPointerException npe) {
            // Logged when either the current file or its project is null. No text is written in
            // either case.
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
