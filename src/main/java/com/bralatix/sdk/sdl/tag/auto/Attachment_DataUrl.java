/*
 * Writes the data URL of the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:dataUrl/&gt;
 */
public final class Attachment_DataUrl extends Tag
{
    public Attachment_DataUrl(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // getDataUrl takes no URL generator, so the lambda reads only the current attachment from
        // the scope.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDataUrl());
    }
}
