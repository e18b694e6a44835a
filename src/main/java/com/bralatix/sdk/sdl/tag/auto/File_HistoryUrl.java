/*
 * Tag whose eval hands the inherited writer helper a lambda that builds the current file's history
 * URL with the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_HistoryUrl extends Tag {

    /**
     * Constructor
     */
    public File_HistoryUrl(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The URL generator is fetched from the scope inside the lambda, at the same moment as the
        // current file.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getHistoryUrl(scope.getCurrentUrlGenerator())
        );
    }
}
