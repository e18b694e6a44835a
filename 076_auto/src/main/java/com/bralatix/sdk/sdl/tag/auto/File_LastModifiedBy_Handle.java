/*
 * Writes the handle of the current file's last modifier.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Handle extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            // Unlike the id, the handle is passed without String.valueOf, so write_if_not_null
            // receives whatever getHandle returns.
            write_if_not_null(
                    prnwriter, scope.getCurrentFile()
                            .getLastModifiedBy().getHandle());
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
