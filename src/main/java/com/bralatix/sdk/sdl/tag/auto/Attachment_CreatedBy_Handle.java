/*
 * Writes the handle of the current attachment's creator.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:createdBy:handle/&gt;
 */
public final class Attachment_CreatedBy_Handle extends Tag
{
    public Attachment_CreatedBy_Handle(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // Nothing is cached on the tag; each eval reads the current attachment afresh from the
        // scope through the lambda.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getCreatedBy().getHandle());
    }
}
