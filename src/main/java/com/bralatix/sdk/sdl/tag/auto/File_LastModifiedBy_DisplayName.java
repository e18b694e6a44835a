/*
 * Tag that passes the inherited writer helper a lambda for the display name of the current file's
 * last modifier.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_LastModifiedBy_DisplayName extends Tag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_DisplayName(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The order inside the lambda matters: getLastModifiedBy must return a user before
        // getDisplayName can be called on it.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getLastModifiedBy().getDisplayName()
        );
    }
}
