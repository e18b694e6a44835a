/*
 * Tag that writes the description of the current attachment's project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Project_Description extends Tag
{
    public Attachment_Project_Description(Configuration config) {
        super(config);
    }

    /**
     * Unlike the owner description, the project's getDescription needs the scope's context, which
     * is read at evaluation time.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProject().getDescription(scope.getContext())
        );
    }
}
