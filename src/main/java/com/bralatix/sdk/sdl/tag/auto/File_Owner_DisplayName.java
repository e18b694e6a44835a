/*
 * Tag whose eval supplies the inherited helper with the scope, the writer and a lambda for the
 * display name of the current file's owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_Owner_DisplayName extends Tag {

    /**
     * Constructor
     */
    public File_Owner_DisplayName(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // Resolution inside the lambda goes file, owner, display name, each step needing the
        // previous step's result.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getOwner().getDisplayName()
        );
    }
}
