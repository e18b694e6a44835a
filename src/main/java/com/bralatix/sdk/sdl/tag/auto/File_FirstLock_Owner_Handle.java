/*
 * Tag class with no fields whose eval delegates to the inherited helper, supplying a lambda that
 * fetches the handle of the current file's first lock owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FirstLock_Owner_Handle extends Tag {

    /**
     * Constructor
     */
    public File_FirstLock_Owner_Handle(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // Because the chain sits in a lambda, an exception from getFirstLock or getOwner is thrown
        // within the helper call rather than before it.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getFirstLock().getOwner().getHandle()
        );
    }
}
