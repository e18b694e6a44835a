/*
 * The padded hash is read from the attachment the scope holds as current when the tag is
 * evaluated.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * Writes the padded MD5Hash string of this Attachment.
 */
public final class Attachment_PaddedMD5Hash extends Tag
{
    public Attachment_PaddedMD5Hash(Configuration config) {
        super(config);
    }

    /**
     * This tag differs from the plain hash tag only in calling getPaddedMD5Hash; both go through
     * the same write helper.
     */
    public void eval(final Scope scope, final PrintWriter out) {
        writeNonEmptyWithDefaultErrorHandling(
            scope,
            out,
            () -> scope.getCurrentAttachment().getPaddedMD5Hash()
        );
    }
}
