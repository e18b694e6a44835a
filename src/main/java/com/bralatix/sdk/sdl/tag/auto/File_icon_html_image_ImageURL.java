/*
 * Template tag that writes the image URL of the current file's icon: the file supplies the icon
 * for the scope's current journal request, and the icon builds the URL with the scope's URL
 * generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_html_image_ImageURL extends Tag {

    public File_icon_html_image_ImageURL(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getIcon(scope.getCurrentJournalRequest()).getImageURL(scope.getCurrentUrlGenerator()));
    }
}
