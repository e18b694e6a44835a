/*
 * Tag that gives the inherited writer helper a lambda building the URL of the current file's last
 * modifier from the scope's current URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_LastModifiedBy_Url extends Tag {

    /**
     * Constructor
     */
    public File_LastModifiedBy_Url(Configuration configuration) {
        super(configuration);
    }

    /**
     * Evaluates the tag.
     */
    public final void eval(Scope scope, PrintWriter out) {
        // The generator is taken from the scope inside the lambda, so the URL uses whatever
        // generator the scope holds at that moment.
        writeNonEmptyWithDefaultErrorHandling(
                scope,
                out,
                () -> scope.getCurrentFile().getLastModifiedBy().getUrl(scope.getCurrentUrlGenerator())
        );
    }
}
