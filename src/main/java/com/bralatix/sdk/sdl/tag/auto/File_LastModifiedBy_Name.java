/*
 * Tag that delegates to the inherited writer helper, handing it a lambda for the name of the user
 * who last modified the current file.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Name extends Tag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_Name(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The scope serves twice: the helper receives it directly and the lambda reads the current
        // file from it.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getLastModifiedBy().getName()
        );
    }
}
