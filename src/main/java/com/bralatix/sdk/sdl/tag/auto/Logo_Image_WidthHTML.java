/*
 * Writes the current logo image's getWidthHTML result as returned, handing the lookup to the
 * inherited write helper with no String.valueOf conversion in between.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Logo_Image_WidthHTML
        extends Tag {

    public Logo_Image_WidthHTML(Configuration configuration) {
        super(configuration);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) {

        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentLogo().getImage().getWidthHTML());
    }
}
