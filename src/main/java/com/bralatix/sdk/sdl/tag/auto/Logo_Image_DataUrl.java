/*
 * Writes the data URL of the current logo's image, read from the scope at evaluation time through
 * a lambda passed to the inherited write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Logo_Image_DataUrl
        extends Tag {

    public Logo_Image_DataUrl(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLogo().getImage().getDataUrl());
    }
}
