/*
 * Tag whose eval gives the inherited helper a lambda reading the preferred email of the current
 * file's first lock owner, looked up with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FirstLock_Owner_PreferredEmail extends Tag {

    /**
     * Constructor
     */
    public File_FirstLock_Owner_PreferredEmail(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // scope.getContext() is read inside the lambda, so the context is taken when the helper
        // invokes it, not when eval starts.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getFirstLock().getOwner().getPreferredEmail(scope.getContext())
        );
    }
}
