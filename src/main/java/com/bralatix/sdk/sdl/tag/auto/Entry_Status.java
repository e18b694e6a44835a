/*
 * Template tag that writes the current entry's status, passed through String.valueOf to become
 * text before the inherited non-empty writer applies its default error handling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_Status extends Tag {

    public Entry_Status(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out,
                () -> String.valueOf(scope.getCurrentEntry().getStatus()));
    }

}
