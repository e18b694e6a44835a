/*
 * Tag that delegates to the inherited writer helper with a lambda reading the full name of the
 * current file's owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_Owner_FullName extends Tag {

    /**
     * Constructor
     */
    public File_Owner_FullName(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // eval adds no logic of its own; whatever is written, if anything, is decided by the
        // helper.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getOwner().getFullName()
        );
    }
}
