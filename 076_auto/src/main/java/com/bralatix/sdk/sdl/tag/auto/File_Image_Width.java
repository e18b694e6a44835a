/*
 * Renders the width of the current file's image, looked up for the scope's current journal
 * request, as text through write_if_not_null.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

public final class File_Image_Width extends com.bralatix.sdk.sdl.Tag {
    public final void eval(Scope scope, PrintWriter prnwriter) throws java.io.IOException {
        try {
            // String.valueOf turns the width into text. A null file or image throws before this
            // point, so nothing is written.
            write_if_not_null(
                    prnwriter, String.valueOf(scope.getCurrentFile().getImage(scope.getCurrentJournalRequest()).getWidth()));
        }
        catch (NullPointerException npe) {
            logMissingObjectWarning(scope, npe);
        }
        catch (RuntimeException re) {
            logWarning(scope, re, "Unexpected SDL tag evaluation error");
        }
    }
}
