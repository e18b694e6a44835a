/*
 * Tag that writes the id of the current attachment's owner as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Attachment_Owner_Id extends Tag
{
    public Attachment_Owner_Id(Configuration config) {
        super(config);
    }

    /**
     * String.valueOf turns the id into a string, as the other write lambdas return; for example,
     * an id of 42 becomes "42".
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> String.valueOf(scope.getCurrentAttachment().getOwner().getId())
        );
    }
}
