/*
 * Template tag that writes the current entry's position within its thread, converted to text with
 * String.valueOf and written by the inherited non-empty writer with default error handling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Entry_ThreadPosition extends Tag {

    public Entry_ThreadPosition(Configuration configuration) {
        super(configuration);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(scope, out,
                () -> String.valueOf(scope.getCurrentEntry().getThreadPosition()));
    }

}
