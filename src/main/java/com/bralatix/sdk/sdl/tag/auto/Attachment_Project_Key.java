/*
 * Writes the project key for the attachment that is current in the scope when the tag runs.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * The key of the Attachment's project.
 */
public final class Attachment_Project_Key extends Tag
{
    public Attachment_Project_Key(Configuration config) {
        super(config);
    }

    /**
     * The getter chain is wrapped in a lambda, so the write helper controls when it runs.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getProject().getKey()
        );
    }
}
