/*
 * Tag whose eval passes the scope, the output writer and a lambda reading the display name of the
 * current file's first lock owner to an inherited helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FirstLock_Owner_DisplayName extends Tag {

    /**
     * Constructor
     */
    public File_FirstLock_Owner_DisplayName(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The lambda defers the three-step lookup, so a failure at any step can only arise when
        // the helper runs it.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getFirstLock().getOwner().getDisplayName()
        );
    }
}
