/*
 * Template tag that writes the data URL of the current file's thumbnail for the current journal
 * request; the whole lookup chain sits in a lambda, so it runs only when the helper calls it.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_thumbnail_html_image_DataUrl extends Tag {

    public File_thumbnail_html_image_DataUrl(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getThumbnail(scope.getCurrentJournalRequest()).getDataUrl());
    }
}
