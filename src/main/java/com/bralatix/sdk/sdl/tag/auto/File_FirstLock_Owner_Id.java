/*
 * Tag whose eval hands the inherited helper a lambda that turns the id of the current file's first
 * lock owner into text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FirstLock_Owner_Id extends Tag {

    /**
     * Constructor
     */
    public File_FirstLock_Owner_Id(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // String.valueOf converts the id to a string before the helper sees it, so an id of 42
        // reaches it as "42".
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> String.valueOf(scope.getCurrentFile().getFirstLock().getOwner().getId())
        );
    }
}
