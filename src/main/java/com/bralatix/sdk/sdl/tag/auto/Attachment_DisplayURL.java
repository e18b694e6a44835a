/*
 * Writes the display URL of the current attachment, using the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:displayURL/&gt;
 */
public final class Attachment_DisplayURL extends Tag
{
    public Attachment_DisplayURL(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // getDisplayURL receives scope.getCurrentUrlGenerator(), which is evaluated inside the
        // lambda together with getCurrentAttachment.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDisplayURL(scope.getCurrentUrlGenerator()));
    }
}
