/*
 * Writes the current attachment's content type for the tag; the class holds no fields, only the
 * configuration given to its base.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:contentType/&gt;
 */
public final class Attachment_ContentType extends Tag
{
    public Attachment_ContentType(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The getter chain is wrapped in a lambda, so it runs inside the helper's call rather than
        // before it.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getContentType());
    }
}
