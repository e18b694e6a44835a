/*
 * Writes the document display id of the scope's current attachment.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:documentDisplayId/&gt;
 */
public final class Attachment_DocumentDisplayId extends Tag
{
    public Attachment_DocumentDisplayId(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // The getter is wrapped in a lambda, so it runs inside the helper's call rather than
        // before it.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrentAttachment().getDocumentDisplayId());
    }
}
