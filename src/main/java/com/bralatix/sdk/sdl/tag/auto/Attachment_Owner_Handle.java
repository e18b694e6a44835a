/*
 * Tag that writes the handle of the user owning the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Handle of the Attachment's owner.
 */
public final class Attachment_Owner_Handle extends Tag
{
    public Attachment_Owner_Handle(Configuration config) {
        super(config);
    }

    /**
     * The lambda defers the attachment and owner lookups until the inherited helper invokes it.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getOwner().getHandle()
        );
    }
}
