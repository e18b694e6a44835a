/*
 * Template tag that writes the current entry's title text, as opposed to its HTML form or raw
 * title, through the inherited writer that handles non-empty output and errors.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_TitleText extends Tag {

    public Entry_TitleText(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out,
                () -> scope.getCurrentEntry().getTitleText());
    }

}
