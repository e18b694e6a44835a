/*
 * Tag whose eval hands the inherited writer helper a lambda reading the preferred email of the
 * current file's last modifier, resolved with the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_LastModifiedBy_PreferredEmail extends Tag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_PreferredEmail(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // Both the current file and the context come from the same scope and are read when the
        // helper runs the lambda.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getLastModifiedBy().getPreferredEmail(scope.getContext())
        );
    }
}
