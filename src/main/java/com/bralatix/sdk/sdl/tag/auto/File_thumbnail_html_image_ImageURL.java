/*
 * Template tag that writes the image URL of the current file's thumbnail: the thumbnail is chosen
 * for the scope's current journal request, then asked to build its URL with the scope's current
 * URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_thumbnail_html_image_ImageURL extends Tag {

    public File_thumbnail_html_image_ImageURL(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile()
                        .getThumbnail(scope.getCurrentJournalRequest())
                        .getImageURL(scope.getCurrentUrlGenerator()));
    }
}
