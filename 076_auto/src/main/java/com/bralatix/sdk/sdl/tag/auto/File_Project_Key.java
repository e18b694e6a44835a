/*
 * Writes the key of the current file's project through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_Project_Key extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            write_if_not_null(
                    prnwriter,
                    scope.getCurrentFile().getProject().getKey());
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            // Runtime failures that are not a null are logged with a fixed message and swallowed.
            // IOException is declared, not caught, and propagates.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
