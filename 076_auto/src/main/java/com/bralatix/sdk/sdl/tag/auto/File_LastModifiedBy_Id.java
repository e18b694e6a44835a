/*
 * Writes the id of the user who last modified the current file as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Id extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            // String.valueOf turns the id into text. A missing file or modifier throws before this
            // call and is logged as a missing object.
            write_if_not_null(
                    prnwriter,
                    String.valueOf(scope.getCurrentFile().getLastModifiedBy().getId()));
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
