/*
 * Writes the id of the current attachment's creator as text.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

/**
 * SDL: &lt;attachment:createdBy:id/&gt;
 */
public final class Attachment_CreatedBy_Id extends Tag
{
    public Attachment_CreatedBy_Id(Configuration config)
    {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public final void eval(Scope scope, PrintWriter out)
    {
        // String.valueOf converts the id before the helper sees it; for example, an id of 42 is
        // written as the text 42.
        writeNonEmptyWithDefaultErrorHandling(scope, out, () -> String.valueOf(scope.getCurrentAttachment().getCreatedBy().getId()));
    }
}
