/*
 * Tag whose eval hands the inherited writer helper the remaining time of the current file's first
 * lock, wrapped in a lambda.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FirstLock_RemainingTime extends Tag {

    /**
     * Constructor
     */
    public File_FirstLock_RemainingTime(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The value is passed on as getRemainingTime returns it; no formatting happens in this
        // class.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getFirstLock().getRemainingTime()
        );
    }
}
