/*
 * Template tag that writes the title of the current file's icon, looked up for the scope's current
 * journal request; the inherited Tag helper does the writing and handles any failure.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_html_image_Title extends Tag {

    public File_icon_html_image_Title(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getIcon(scope.getCurrentJournalRequest()).getTitle());
    }
}
