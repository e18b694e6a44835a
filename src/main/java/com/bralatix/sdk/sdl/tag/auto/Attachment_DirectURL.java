/*
 * Writes the direct URL of the current attachment, using the scope's URL generator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:directURL/&gt;
 */
public final class Attachment_DirectURL extends Tag
{
    public Attachment_DirectURL(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // Both the attachment and the generator are read from the scope when the helper invokes
        // the lambda.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDirectURL(scope.getCurrentUrlGenerator()));
    }
}
