/*
 * The hash is read from whichever attachment the scope holds as current at evaluation time, not at
 * construction.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Writes the MD5Hash string of this Attachment.
 */
public final class Attachment_MD5Hash extends Tag
{
    public Attachment_MD5Hash(Configuration config) {
        super(config);
    }

    /**
     * The lambda lets the inherited helper decide when getMD5Hash is called and how its result is
     * written.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getMD5Hash()
        );
    }
}
