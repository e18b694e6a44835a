/*
 * Writes the download URL of the current attachment, built with the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:downloadURL/&gt;
 */
public final class Attachment_DownloadURL extends Tag
{
    public Attachment_DownloadURL(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The generator and the attachment both come from the scope passed to eval and are read
        // inside the lambda.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDownloadURL(scope.getCurrentUrlGenerator()));
    }
}
