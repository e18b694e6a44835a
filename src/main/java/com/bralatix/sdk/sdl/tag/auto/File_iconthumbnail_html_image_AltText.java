/*
 * Template tag that writes the alt text of the current file's icon thumbnail, fetched for the
 * scope's current journal request; the inherited helper does the writing and handles any failure
 * of the lookup chain.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_iconthumbnail_html_image_AltText extends Tag {

    public File_iconthumbnail_html_image_AltText(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getIconThumbnail(scope.getCurrentJournalRequest()).getAltText());
    }
}
