/*
 * Writes the name of the current file's last modifier through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Name extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            write_if_not_null(
                    prnwriter, scope.getCurrentFile()
                            .getLastModifiedBy().getName());
        }
        catch (NullPointerException npe) {
            // Any null in the chain from file to user ends up here. The warning carries the
            // exception, and nothing is output.
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
