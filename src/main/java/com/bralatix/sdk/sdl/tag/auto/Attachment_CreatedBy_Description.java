/*
 * Writes the description of the user who created the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:createdBy:description/&gt;
 */
public final class Attachment_CreatedBy_Description extends Tag
{
    public Attachment_CreatedBy_Description(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The chain runs in order (attachment, then creator, then description) only when the
        // helper invokes the lambda, so an exception from any step is thrown during that call.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getCreatedBy().getDescription());
    }
}
