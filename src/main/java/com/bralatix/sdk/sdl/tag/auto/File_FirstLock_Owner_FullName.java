/*
 * Tag that gives the inherited writer helper a lambda for the full name of whoever owns the
 * current file's first lock, plus the scope and writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FirstLock_Owner_FullName extends Tag {

    /**
     * Constructor
     */
    public File_FirstLock_Owner_FullName(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // Nothing is looked up before this call; the file, its first lock and its owner are
        // resolved inside the lambda when the helper invokes it.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getFirstLock().getOwner().getFullName()
        );
    }
}
