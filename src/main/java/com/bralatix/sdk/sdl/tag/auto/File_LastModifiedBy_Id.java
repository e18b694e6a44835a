/*
 * Tag whose eval passes the inherited helper a lambda that renders the id of the current file's
 * last modifier as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Id extends Tag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_Id(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // String.valueOf gives the helper a string, so for example an id of 7 arrives as "7".
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> String.valueOf(scope.getCurrentFile().getLastModifiedBy().getId())
        );
    }
}
