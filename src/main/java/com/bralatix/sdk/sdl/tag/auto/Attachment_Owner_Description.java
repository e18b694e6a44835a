/*
 * Tag that writes the description of the user who owns the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Owner_Description extends Tag
{
    public Attachment_Owner_Description(Configuration config) {
        super(config);
    }

    /**
     * Unlike the project description tag, the user's getDescription takes no context argument.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getOwner().getDescription()
        );
    }
}
