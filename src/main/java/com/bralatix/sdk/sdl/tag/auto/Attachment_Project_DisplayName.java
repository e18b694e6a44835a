/*
 * Writes the project display name for whichever attachment the scope holds as current at
 * evaluation time.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Display name of the Attachment's project.
 */
public final class Attachment_Project_DisplayName extends Tag
{
    public Attachment_Project_DisplayName(Configuration config) {
        super(config);
    }

    /**
     * The attachment, the project and the display name are fetched in one chain inside the lambda
     * given to the write helper.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProject().getDisplayName()
        );
    }
}
