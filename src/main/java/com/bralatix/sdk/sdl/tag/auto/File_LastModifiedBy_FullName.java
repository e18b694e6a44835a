/*
 * Tag whose eval delegates to the inherited helper with a lambda reading the full name of the user
 * who last modified the current file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_LastModifiedBy_FullName extends Tag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_FullName(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // eval returns nothing and keeps no state; its whole effect is this one helper call.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getLastModifiedBy().getFullName()
        );
    }
}
