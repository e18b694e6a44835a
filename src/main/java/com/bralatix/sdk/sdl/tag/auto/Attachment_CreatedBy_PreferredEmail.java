/*
 * Writes the preferred email of the current attachment's creator, resolved against the scope's
 * context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:createdBy:preferredEmail/&gt;
 */
public final class Attachment_CreatedBy_PreferredEmail extends Tag
{
    public Attachment_CreatedBy_PreferredEmail(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // getPreferredEmail needs the context, so scope.getContext() is read inside the lambda,
        // together with the attachment, only when the helper runs it.
        writeNonEmptyWithDefaultErrorHandling(scope, out,
            () -> scope.getCurrentAttachment().getCreatedBy().getPreferredEmail(scope.getContext()));
    }
}
