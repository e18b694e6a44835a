/*
 * Tag that delegates to the inherited writer helper with a lambda reading the name of the owner of
 * the current file's first lock.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FirstLock_Owner_Name extends Tag {

    /**
     * Constructor
     */
    public File_FirstLock_Owner_Name(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The scope is both passed to the helper and captured by the lambda, which reads the
        // current file from it only when invoked.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getFirstLock().getOwner().getName()
        );
    }
}
