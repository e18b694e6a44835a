/*
 * Tag that writes the name of the current attachment's project.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Project_Name extends Tag
{
    public Attachment_Project_Name(Configuration config) {
        super(config);
    }

    /**
     * The attachment and the project are looked up inside the lambda each time the tag is
     * evaluated.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProject().getName()
        );
    }
}
