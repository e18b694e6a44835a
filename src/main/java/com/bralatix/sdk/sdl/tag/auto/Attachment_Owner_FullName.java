/*
 * Writes the owner's full name for the attachment that is current in the scope when the tag is
 * evaluated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Full name of the Attachment's owner.
 */
public final class Attachment_Owner_FullName extends Tag
{
    public Attachment_Owner_FullName(Configuration config) {
        super(config);
    }

    /**
     * The chain goes from the scope's attachment to its owner and then to getFullName, all inside
     * the helper's call.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getOwner().getFullName()
        );
    }
}
