/*
 * Writes the name of the current file's owner through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_Owner_Name extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            write_if_not_null(
                    prnwriter, scope.getCurrentFile()
                            .getOwner().getName());
        }
        catch (NullPointerException npe) {
            // Any null link between the scope and the owner lands here. The warning is logged with
            // the exception, and no text is output.
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
