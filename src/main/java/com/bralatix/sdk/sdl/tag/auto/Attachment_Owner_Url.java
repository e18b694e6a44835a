/*
 * Tag that writes the URL of the current attachment's owner.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Owner_Url extends Tag
{
    public Attachment_Owner_Url(Configuration config) {
        super(config);
    }

    /**
     * The owner builds the URL with the URL generator the scope currently holds, and that
     * generator is looked up at evaluation time.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getOwner().getUrl(scope.getCurrentUrlGenerator())
        );
    }
}
