/*
 * Template tag that writes the current file's icon style name; unlike the icon image tags it needs
 * no journal request, since getIconStyleName takes no argument.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_icon_stylename extends Tag {

    public File_icon_stylename(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getIconStyleName());
    }
}
