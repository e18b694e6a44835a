/*
 * Tag that writes the share URL of the current attachment's project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Project_ShareURL extends Tag
{
    public Attachment_Project_ShareURL(Configuration config) {
        super(config);
    }

    /**
     * The project builds the share URL from the scope's current URL generator, which is read when
     * the helper calls the lambda.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProject().getShareURL(scope.getCurrentUrlGenerator())
        );
    }
}
