/*
 * Template tag that writes the HTML height value of the current file's icon thumbnail for the
 * current journal request, passed on as returned with no String.valueOf step, through the
 * inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_iconthumbnail_html_image_HeightHTML extends Tag {

    public File_iconthumbnail_html_image_HeightHTML(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getIconThumbnail(scope.getCurrentJournalRequest()).getHeightHTML());
    }
}
