/*
 * Tag that writes the id of the current attachment's project as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Project_Id extends Tag
{
    public Attachment_Project_Id(Configuration config) {
        super(config);
    }

    /**
     * String.valueOf converts the id to a string for the helper; for example, an id of 7 is
     * written as "7".
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> String.valueOf(scope.getCurrentAttachment().getProject().getId())
        );
    }
}
