/*
 * Tag that writes the permalink of the current attachment's project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Project_Permalink extends Tag
{
    public Attachment_Project_Permalink(Configuration config) {
        super(config);
    }

    /**
     * The project builds the permalink with the scope's current URL generator, which is fetched
     * inside the lambda at evaluation time.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProject().getPermalink(scope.getCurrentUrlGenerator())
        );
    }
}
