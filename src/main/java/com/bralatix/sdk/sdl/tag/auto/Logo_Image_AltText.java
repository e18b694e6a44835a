/*
 * Writes the alt text of the image belonging to the scope's current logo, deferring the two-step
 * lookup in a lambda handed to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Logo_Image_AltText
        extends Tag {

    public Logo_Image_AltText(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLogo().getImage().getAltText());
    }
}
