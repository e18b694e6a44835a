/*
 * Writes the title of the current logo's image when evaluated, with the lookup from scope to logo
 * to image wrapped in a lambda for the inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Logo_Image_Title
        extends Tag {

    public Logo_Image_Title(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLogo().getImage().getTitle());
    }
}
