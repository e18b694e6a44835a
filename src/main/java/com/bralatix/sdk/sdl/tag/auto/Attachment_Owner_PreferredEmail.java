/*
 * Tag that writes the preferred email of the current attachment's owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Owner_PreferredEmail extends Tag
{
    public Attachment_Owner_PreferredEmail(Configuration config) {
        super(config);
    }

    /**
     * getPreferredEmail needs the scope's context, so the context is read from the scope alongside
     * the attachment at evaluation time.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getOwner().getPreferredEmail(scope.getContext())
        );
    }
}
