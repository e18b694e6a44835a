/*
 * Tag that writes the project's getRapidSelectorFormat value for the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Project_RapidSelectorFormat extends Tag
{
    public Attachment_Project_RapidSelectorFormat(Configuration config) {
        super(config);
    }

    /**
     * The chain runs only when the write helper invokes the lambda, so the lookups reflect the
     * scope at that moment.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProject().getRapidSelectorFormat()
        );
    }
}
