/*
 * Writes the current logo image's URL, built by passing the scope's current URL generator to
 * getImageURL, so the output depends on which generator the scope holds.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Logo_Image_ImageURL
        extends Tag {

    public Logo_Image_ImageURL(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLogo().getImage().getImageURL(scope.getCurrentUrlGenerator()));
    }
}
