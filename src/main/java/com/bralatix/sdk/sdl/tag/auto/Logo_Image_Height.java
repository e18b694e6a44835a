/*
 * Writes the current logo image's height as text, with String.valueOf converting the getter's
 * result inside the lambda, so a height of 40 is passed on as "40".
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Logo_Image_Height
        extends Tag {

    public Logo_Image_Height(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentLogo().getImage().getHeight()));
    }
}
