/*
 * Tag that delegates to the inherited writer helper, giving it a lambda for the current file's
 * formatted size.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FormattedSize extends Tag {

    /**
     * Constructor
     */
    public File_FormattedSize(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The lambda is a two-call chain, getCurrentFile then getFormattedSize, evaluated only
        // when the helper invokes it.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getFormattedSize()
        );
    }
}
