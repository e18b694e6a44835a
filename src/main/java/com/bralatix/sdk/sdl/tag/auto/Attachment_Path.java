/*
 * Writes the attachment path to the output writer, reading the attachment from the scope on each
 * evaluation; eval itself returns nothing.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Returns the path to the Attachment.
 */
public final class Attachment_Path extends Tag
{
    public Attachment_Path(Configuration config) {
        super(config);
    }

    /**
     * The lambda defers getPath until the helper calls it.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getPath()
        );
    }
}
