/*
 * Writes the full name of the user who last modified the current file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_LastModifiedBy_FullName extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            write_if_not_null(
                    prnwriter, scope.getCurrentFile()
                            .getLastModifiedBy().getFullName());
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            // Other runtime failures are logged with a fixed message and swallowed. An IOException
            // is not caught here and propagates to the caller.
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
