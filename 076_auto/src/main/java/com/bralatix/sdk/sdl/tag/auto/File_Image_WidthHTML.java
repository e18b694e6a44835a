/*
 * Passes the current file's image value from getWidthHTML, fetched for the current journal
 * request, straight to write_if_not_null without converting it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_Image_WidthHTML extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            write_if_not_null(
                    prnwriter,
                    scope.getCurrentFile().getImage(scope.getCurrentJournalRequest())
                            .getWidthHTML());
        }
        catch (NullPointerException npe) {
            // Reached, for example, when the scope has no current file or the file returns no
            // image. The failure is logged and no output is written.
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
