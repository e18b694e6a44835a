/*
 * Writes the display name of the current attachment's creator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:createdBy:displayName/&gt;
 */
public final class Attachment_CreatedBy_DisplayName extends Tag
{
    public Attachment_CreatedBy_DisplayName(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // Evaluation is deferred: the helper calls the lambda, which reads the attachment from the
        // scope at that moment, then its creator, then the display name.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getCreatedBy().getDisplayName());
    }
}
