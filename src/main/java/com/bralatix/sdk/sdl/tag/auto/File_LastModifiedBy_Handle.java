/*
 * Tag that gives the inherited writer helper a lambda fetching the handle of the current file's
 * last modifier, along with scope and writer.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Handle extends Tag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_Handle(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The handle is not read until the helper invokes the lambda, so it reflects the scope's
        // current file at that moment.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getLastModifiedBy().getHandle()
        );
    }
}
