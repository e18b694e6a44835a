/*
 * Writes the preferred email of the current file's owner, looked up with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_Owner_PreferredEmail extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            write_if_not_null(
                    prnwriter, scope.getCurrentFile()
                            .getOwner().getPreferredEmail(scope.getContext()));
        }
        catch (NullPointerException npe) {
            // A null file or owner throws NullPointerException, which is logged here. Nothing is
            // written in that case.
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
