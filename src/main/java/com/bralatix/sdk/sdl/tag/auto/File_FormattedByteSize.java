/*
 * Tag whose eval supplies the inherited helper with a lambda returning the current file's
 * formatted byte size.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FormattedByteSize extends Tag {

    /**
     * Constructor
     */
    public File_FormattedByteSize(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // Formatting is left to the file object; this call adds only the scope and writer around
        // the lookup.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getFormattedByteSize()
        );
    }
}
