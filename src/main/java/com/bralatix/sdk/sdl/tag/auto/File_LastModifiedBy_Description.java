/*
 * Tag whose eval supplies the inherited writer helper with a lambda reading the description of the
 * user who last modified the current file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Description extends Tag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_Description(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // Scope and writer go to the helper unchanged; the lambda resolves file, then last
        // modifier, then description.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getLastModifiedBy().getDescription()
        );
    }
}
