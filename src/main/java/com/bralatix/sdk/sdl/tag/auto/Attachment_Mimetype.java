/*
 * Tag that writes the mimetype string of the scope's current attachment through the inherited
 * write helper.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * MIME type of this Attachment.
 */
public final class Attachment_Mimetype extends Tag
{
    public Attachment_Mimetype(Configuration config) {
        super(config);
    }

    /**
     * The attachment is fetched from the scope on every evaluation, so one tag instance can serve
     * different attachments.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getMimetype()
        );
    }
}
