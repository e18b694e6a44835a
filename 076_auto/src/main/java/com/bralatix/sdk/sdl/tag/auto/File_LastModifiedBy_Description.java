/*
 * Writes the description of the user who last modified the current file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Description extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            // The chain is evaluated left to right. The first null link throws
            // NullPointerException, which is logged below, and nothing is written.
            write_if_not_null(
                    prnwriter, scope.getCurrentFile()
                            .getLastModifiedBy().getDescription());
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
