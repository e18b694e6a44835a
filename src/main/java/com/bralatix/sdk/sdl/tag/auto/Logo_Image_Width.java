/*
 * Writes the current logo image's width, converted to text by String.valueOf, so a width of 120
 * reaches the inherited write helper as "120".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Logo_Image_Width
        extends Tag {

    public Logo_Image_Width(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentLogo().getImage().getWidth()));
    }
}
