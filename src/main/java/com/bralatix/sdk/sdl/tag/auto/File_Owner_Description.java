/*
 * Tag that gives the inherited writer helper a lambda reading the description of the current
 * file's owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_Owner_Description extends Tag {

    /**
     * Constructor
     */
    public File_Owner_Description(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The owner is fetched from the current file each time eval runs; this class caches
        // nothing.
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentFile().getOwner().getDescription()
        );
    }
}
