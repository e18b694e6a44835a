/*
 * Template tag that writes the width of the current file's icon for the current journal request,
 * turned into text with String.valueOf first, so a width of 32 is written as 32.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_html_image_Width extends Tag {

    public File_icon_html_image_Width(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> String.valueOf(scope.getCurrentFile().getIcon(scope.getCurrentJournalRequest()).getWidth()));
    }
}
