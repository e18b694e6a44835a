/*
 * Tag that writes the name of the user owning the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Owner_Name extends Tag
{
    public Attachment_Owner_Name(Configuration config) {
        super(config);
    }

    /**
     * The getter chain runs lazily inside the lambda passed to the inherited helper.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getOwner().getName()
        );
    }
}
