/*
 * Writes the owner's display name, resolving the attachment and its owner from the scope each time
 * the tag is evaluated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Display name of the Attachment's owner.
 */
public final class Attachment_Owner_DisplayName extends Tag
{
    public Attachment_Owner_DisplayName(Configuration config) {
        super(config);
    }

    /**
     * The whole getter chain sits in the lambda, so it runs only when the write helper calls it.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getOwner().getDisplayName()
        );
    }
}
