/*
 * Template tag that writes the width of the current file's icon thumbnail for the current journal
 * request, made into text with String.valueOf, so a width of 64 is written as 64.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_iconthumbnail_html_image_Width extends Tag {

    public File_iconthumbnail_html_image_Width(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> String.valueOf(scope.getCurrentFile().getIconThumbnail(scope.getCurrentJournalRequest()).getWidth()));
    }
}
