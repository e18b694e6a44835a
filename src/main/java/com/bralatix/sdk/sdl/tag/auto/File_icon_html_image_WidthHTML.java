/*
 * Template tag that writes the HTML width value of the current file's icon for the current journal
 * request, passed on as returned with no String.valueOf step.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_html_image_WidthHTML extends Tag {

    public File_icon_html_image_WidthHTML(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getIcon(scope.getCurrentJournalRequest()).getWidthHTML());
    }
}
