/*
 * Writes the description of the current file's owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_Owner_Description extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            // Unlike the project description, the user description takes no context argument. A
            // null file or owner throws here and is logged below.
            write_if_not_null(
                    prnwriter, scope.getCurrentFile()
                            .getOwner().getDescription());
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
