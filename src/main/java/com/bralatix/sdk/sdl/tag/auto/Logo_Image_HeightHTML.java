/*
 * Writes the current logo image's getHeightHTML result, which, unlike the plain height tag, goes
 * to the write helper without a String.valueOf conversion.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Logo_Image_HeightHTML
        extends Tag {

    public Logo_Image_HeightHTML(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLogo().getImage().getHeightHTML());
    }
}
